package com.meldaro.diaries.ui.list

import android.view.View

/**
 * Contract for listeners to anim "Add new event" button click
 */
interface OnAddClickListener {
    /**
     * Called when source button is clicked
     */
    fun onAddButtonClick(source: View)

}
