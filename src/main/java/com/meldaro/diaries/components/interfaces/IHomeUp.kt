/*
 * Contract for answering the home-up action with a Boolean result.
 */
package com.meldaro.diaries.components.interfaces

interface IHomeUp {

    fun handleHomeUp(): Boolean
}
