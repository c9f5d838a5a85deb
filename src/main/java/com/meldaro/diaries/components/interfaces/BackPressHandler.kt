package com.meldaro.diaries.components.interfaces

interface BackPressHandler {
    fun isActive(): Boolean
}
