/*
 * Expands a bottom sheet when run. The behavior passed in must be a BottomSheetBehavior, or the
 * cast throws ClassCastException.
 */
package com.meldaro.diaries.ui.bottomsheet

import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.CoordinatorLayout

class ExpandSheetTask (private val behavior: CoordinatorLayout.Behavior<*>) : Runnable {
    override fun run() {
        (behavior as BottomSheetBehavior<*>).setState(BottomSheetBehavior.STATE_EXPANDED)
    }
}
