/*
 * Turns app bar offsets into three states. It keeps the last state in a private field and calls
 * onStateChanged only when that state changes.
 */
package com.meldaro.diaries.components.listeners

import android.support.design.widget.AppBarLayout
import kotlin.math.abs

/**
 * Tracks whether the app bar is expanded, collapsed or in between (IDLE).
 */
abstract class AppBarStateChangeListener : AppBarLayout.OnOffsetChangedListener {

    enum class AppBarState {
        EXPANDED,
        COLLAPSED,
        IDLE
    }


    /**
     * Starts as IDLE, so the first report of a fully expanded or collapsed bar fires a callback,
     * while a first report in between does not.
     */
    private var state = AppBarState.IDLE


    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        if (verticalOffset == 0) {
            if (state != AppBarState.EXPANDED) {
                state = AppBarState.EXPANDED
                onStateChanged(appBarLayout, AppBarState.EXPANDED)
            }
        }
        else if (abs(verticalOffset) >= appBarLayout.totalScrollRange) {
            if (state != AppBarState.COLLAPSED) {
                state = AppBarState.COLLAPSED
                onStateChanged(appBarLayout, AppBarState.COLLAPSED)
            }
        } else {
            if (state != AppBarState.IDLE) {
                state = AppBarState.IDLE
                onStateChanged(appBarLayout, AppBarState.IDLE)
            }
        }
    }


    /**
     * Called when the app bar switches between Expanded, Collapsed and Idle states.
     */
    abstract fun onStateChanged(appBarLayout: AppBarLayout, state: AppBarState)
}
