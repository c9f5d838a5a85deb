package com.meldaro.diaries.ui.views.alarm

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet

import com.meldaro.diaries.components.interfaces.drag.DropTarget
import com.meldaro.diaries.components.interfaces.drag.DropTargetListener

/**
 * A drop target that records whether the drag is over it, so the touch handler can query it
 * through isOverTarget.
 */
class DropTargetImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : AppCompatImageView(context, attrs, defStyleAttr), DropTarget {

    // Current hit rectangle, computed on every access
    override val rect: Rect
        get() {
            // A fresh Rect on each read, so callers never share or change this view's stored
            // bounds.
            val rect = Rect()
            // getHitRect gives bounds in the parent's coordinates, matching positions measured
            // inside the alarm layout.
            getHitRect(rect)
            return rect
        }

    private var targeted: Boolean = false

    private var dragListener: DropTargetListener? = null

    override val isOverTarget: Boolean
        get() = targeted

    fun setDragListener(dragListener: DropTargetListener) {
        this.dragListener = dragListener
    }

    override fun onDragEnter() {
        targeted = true
        dragListener?.onDragEnter()
    }

    override fun onDragExit() {
        targeted = false
        dragListener?.onDragExit()
    }

    override fun onDrop() {
        // A drop also clears the targeted flag, so the next drag starts untargeted even without an
        // exit event.
        targeted = false
        dragListener?.onDrop()
    }
}
