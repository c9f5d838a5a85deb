package com.meldaro.diaries.components.interfaces

interface AddEventHandler {

    fun isReady(): Boolean
}
