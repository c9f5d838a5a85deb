/*
 * An image view that forwards drag start and drag end notices, sent by whatever drives the drag,
 * to one optional DragActionListener, and does nothing while none is set.
 */
package com.meldaro.diaries.ui.views.alarm

import android.content.Context
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet

import com.meldaro.diaries.components.interfaces.drag.DragActionListener

class DragImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : AppCompatImageView(context, attrs, defStyleAttr) {

    var dragListener: DragActionListener? = null

    fun notifyDragStarted() {
        dragListener?.onDragStarted()
    }

    fun notifyDragEnded() {
        dragListener?.onDragEnded()
    }
}
