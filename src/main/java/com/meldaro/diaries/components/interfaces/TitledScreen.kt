package com.meldaro.diaries.components.interfaces

interface TitledScreen {
    /**
     * Returns a string resource id that serves as the screen title.
     */
    fun getTitleResId(): Int
}
