package com.meldaro.diaries.components.interfaces

interface Countable {
    fun getCount(): Int
}
