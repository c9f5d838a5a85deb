/*
 * Item identified by a Long id, for use in spinners.
 */
package com.meldaro.diaries.components.interfaces

interface SpinnerItem {
    val itemId: Long
}
