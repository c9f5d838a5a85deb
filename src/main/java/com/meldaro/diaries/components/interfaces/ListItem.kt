/*
 * Spinner item that also exposes a title string.
 */
package com.meldaro.diaries.components.interfaces

interface ListItem : SpinnerItem {
    val title: String
}
