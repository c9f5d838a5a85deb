package com.meldaro.diaries.components.interfaces

interface IHomeUp {

    fun isReady(): Boolean
}
