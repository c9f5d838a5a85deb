/*
 * Contract for a component that reports whether it shows an add button.
 */
package com.meldaro.diaries.components.interfaces

interface Dismissible {

    fun showsAddButton(): Boolean
}
