/*
 * Carousel layout manager whose smooth scrolls use a LinearSmoothScroller with a density-based
 * speed. The carousel's own offset decides how far each view must move.
 */
package com.meldaro.diaries.components.layoutmanagers

import android.support.v7.widget.LinearSmoothScroller
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.View
import com.azoft.carousellayoutmanager.CarouselLayoutManager

/**
 * This class is made only to change scrolling speed.
 */
class FixedSpeedCarouselLayoutManager(
        orientationArg: Int,
        circleLayout: Boolean = false
) : CarouselLayoutManager(orientationArg, circleLayout) {

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State,
                                        position: Int) {
        val linearSmoothScroller = object : LinearSmoothScroller(recyclerView.context) {

            override fun calculateDyToMakeVisible(view: View, snapPreference: Int): Int {
                // Distance comes from the carousel's own offset for the view, not from its bounds.
                // The snap preference is ignored, and the axis that cannot scroll gets 0.
                return if (canScrollVertically()) this@FixedSpeedCarouselLayoutManager.getOffsetForCurrentView(view) else 0
            }

            override fun calculateDxToMakeVisible(view: View, snapPreference: Int): Int {
                return if (canScrollHorizontally()) this@FixedSpeedCarouselLayoutManager.getOffsetForCurrentView(view) else 0
            }

            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics?): Float {
                // Milliseconds per pixel are 100 divided by density. For example, at 400 dpi each
                // pixel takes 0.25 ms, so 1000 px take 250 ms.
                return 100f / displayMetrics!!.densityDpi
            }
        }
        linearSmoothScroller.targetPosition = position
        startSmoothScroll(linearSmoothScroller)
    }
}
