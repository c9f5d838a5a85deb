/*
 * Narrows BottomSheetCallback to a single hook: onHidden fires only when the state becomes
 * STATE_HIDDEN, and slide updates are ignored.
 */
package com.meldaro.diaries.ui.bottomsheet

import android.support.design.widget.BottomSheetBehavior
import android.view.View

abstract class BottomSheetHiddenCallback : BottomSheetBehavior.BottomSheetCallback() {
    override fun onStateChanged(bottomSheet: View, newState: Int) {
        if (newState == BottomSheetBehavior.STATE_HIDDEN)
            onHidden()
    }

    override fun onSlide(bottomSheet: View, slideOffset: Float) {

    }

    abstract fun onHidden()
}
