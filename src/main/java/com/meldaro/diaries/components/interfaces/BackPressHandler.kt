/*
 * Lets a component answer a back press with a Boolean result.
 */
package com.meldaro.diaries.components.interfaces

interface BackPressHandler {
    fun handleBackPress(): Boolean
}
