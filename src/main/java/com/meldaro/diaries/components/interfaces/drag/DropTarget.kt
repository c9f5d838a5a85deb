package com.meldaro.diaries.components.interfaces.drag

import android.graphics.Rect

/**
 * Interface for all drop targets.
 */
interface DropTarget : DropTargetListener {
    /**
     * Check if the dragview is over this target
     */
    val isOverTarget: Boolean

    /**
     * Get the drawing rect for this target
     */
    val rect: Rect
}
