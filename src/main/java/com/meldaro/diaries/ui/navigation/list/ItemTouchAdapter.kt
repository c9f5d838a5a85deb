/*
 * Callbacks reporting a list item's move between positions and its drop.
 */
package com.meldaro.diaries.ui.navigation.list

interface ItemTouchAdapter {

    fun onItemDropped(fromPosition: Int, toPosition: Int)

    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean
}
