package com.meldaro.diaries.ui.views

import android.content.Context
import android.support.v7.widget.AppCompatSpinner
import android.util.AttributeSet

/**
 * A spinner that also reports choosing the item that is already selected.
 */
class NDSpinner : AppCompatSpinner {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun setSelection(position: Int) {
        // Must be read before super.setSelection, which moves selectedItemPosition to the new
        // value.
        val sameSelected = position == selectedItemPosition
        super.setSelection(position)
        if (sameSelected) {
            // The base class is silent when the position does not change.
            onItemSelectedListener?.onItemSelected(this, selectedView, position, selectedItemId)
        }
    }

    /**
     * The animated overload needs the same check. Overriding only one would miss calls made
     * through the other.
     */
    override fun setSelection(position: Int, animate: Boolean) {
        val sameSelected = position == selectedItemPosition
        super.setSelection(position, animate)
        if (sameSelected) {
            onItemSelectedListener?.onItemSelected(this, selectedView, position, selectedItemId)
        }
    }
}
