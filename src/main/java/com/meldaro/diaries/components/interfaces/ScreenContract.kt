/*
 * Contract for a screen that can be asked to refresh.
 */
package com.meldaro.diaries.components.interfaces

interface ScreenContract {

    fun onRefresh()
}
