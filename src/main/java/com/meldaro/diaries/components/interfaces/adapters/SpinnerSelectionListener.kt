package com.meldaro.diaries.components.interfaces.adapters

import android.view.View
import android.widget.AdapterView

/**
 * Selections are not acted on here. Subclasses check ignoringSelection themselves, and only
 * blockSelection and allowSelection can change it.
 */
open class SpinnerSelectionListener : AdapterView.OnItemSelectedListener {

    var ignoringSelection = false
        private set

    override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
        // Do nothing
    }

    override fun onNothingSelected(adapterView: AdapterView<*>) {
        // Do nothing
    }

    /**
     * Marks selection changes as ignored, e.g. right after binding data to the view.
     * Resume listening to selection changes via [allowSelection]
     */
    fun blockSelection() {
        ignoringSelection = true
    }

    fun allowSelection() {
        ignoringSelection = false
    }
}
