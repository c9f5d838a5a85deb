package com.meldaro.diaries.components.interfaces

interface Countable {
    val count: Int
}
