/*
 * Lets a screen stop an app bar from collapsing. One flag, set through setScrollEnabled, makes the
 * behavior refuse nested scrolls from the content and is also read by a drag callback, so
 * scrolling and dragging the bar stop together.
 */
package com.meldaro.diaries.components.behaviors

import android.content.Context
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CoordinatorLayout
import android.util.AttributeSet
import android.view.View

/**
 * App bar behavior whose collapsing by scrolling and dragging can be turned off.
 */
class DisableCollapseBehavior(context: Context?, attrs: AttributeSet?) : AppBarLayout.Behavior(context, attrs) {

    private var scrollEnabled = true


    /**
     * Installs a new drag callback on each call; it reads the field, so later flag changes also
     * apply to dragging.
     */
    fun setScrollEnabled(enabled: Boolean) {
        scrollEnabled = enabled
        setDragCallback(object : AppBarLayout.Behavior.DragCallback() {
            override fun canDrag(appBarLayout: AppBarLayout): Boolean {
                return scrollEnabled
            }
        })
    }


    override fun onStartNestedScroll(parent: CoordinatorLayout, child: AppBarLayout, directTargetChild: View, target: View, nestedScrollAxes: Int, type: Int): Boolean {
        return scrollEnabled && super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes, type)
    }
}
