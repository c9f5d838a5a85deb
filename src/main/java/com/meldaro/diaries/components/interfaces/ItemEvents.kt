/*
 * Generic contract for registering a listener that is told which item was selected.
 */
package com.meldaro.diaries.components.interfaces

interface ItemEvents<T> {
    fun setItemListener(listener: ItemListener<T>)

    interface ItemListener<in T> {
        fun onItemSelected(item: T)
    }
}
