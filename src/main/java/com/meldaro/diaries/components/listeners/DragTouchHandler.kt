/*
 * Lets the user drag an image within a circle inside the touched view and drop it on registered
 * targets. A drag starts only when the press lands on the image. Each move keeps the image's
 * centre inside the circle and tells targets about entering or leaving them. On release or cancel,
 * overlapped targets get onDrop, and the image jumps back to where the drag began.
 */
package com.meldaro.diaries.components.listeners

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import com.meldaro.diaries.components.interfaces.drag.DropTarget
import com.meldaro.diaries.ui.views.alarm.DragImageView

class DragTouchHandler(
        private val dragView: DragImageView,
        private val circleOffset: Int
) : View.OnTouchListener {

    /**
     * Filled by addTarget and checked in insertion order on every move and release.
     */
    private val targets = ArrayList<DropTarget>()

    /**
     * Drag image position when the press began; it is restored on release and then reset to -1.
     */
    private var startX = -1f
    private var startY = -1f
    private var dragRadius = -1f


    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            if (!isPointInside(dragView, event.x, event.y)) {
                return false
            }

            // Radius of the allowed circle is half the view width less circleOffset on each side.
            // For example, width 400 and offset 20 give 180.
            dragRadius = (v.width - 2 * circleOffset) / 2f
            startX = dragView.x
            startY = dragView.y
            dragView.notifyDragStarted()
            moveDragView(v, event.x, event.y)
        } else if (event.action == MotionEvent.ACTION_MOVE) {
            moveDragView(v, event.x, event.y)
        } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            // Targets are checked before the image moves back, because overlap is measured from
            // its current hit rect.
            checkTargets(true)
            dragView.x = startX
            dragView.y = startY
            startX = -1f
            startY = -1f
            dragView.notifyDragEnded()
        }
        // Returns true for every event except a press outside the drag image.
        return true
    }

    private fun moveDragView(view: View, x: Float, y: Float) {
        dragView.visibility = View.VISIBLE
        val dragWidth = dragView.width
        val dragHeight = dragView.height

        val newX = x - dragWidth / 2f
        val newY = y - dragHeight / 2f

        val centerX = view.width / 2
        val centerY = view.height / 2

        val distance = Math.pow((x - centerX).toDouble(), 2.0) +
                Math.pow((y - centerY).toDouble(), 2.0)
        if (distance > Math.pow(dragRadius.toDouble(), 2.0)) {
            // Keep the drag view's centre on the circle of dragRadius around the view's centre
            val scale = dragRadius / Math.sqrt(((x - centerX) * (x - centerX) + (y - centerY) * (y - centerY)).toDouble())
            // Scales the offset from the centre down to the radius. For example, radius 180 with
            // the finger 360 px right of centre gives scale 0.5 and a point 180 px right of
            // centre.
            val tmpX = ((x - centerX) * scale + centerX).toFloat()
            val tmpY = ((y - centerY) * scale + centerY).toFloat()

            dragView.x = tmpX - dragWidth / 2f
            dragView.y = tmpY - dragHeight / 2f
        } else {
            dragView.x = newX
            dragView.y = newY
        }

        // After targets are notified, the image is hidden if any target reports being over it; it
        // was made visible at the start of this method.
        checkTargets(false)
        for (target in targets) {
            if (target.isOverTarget) {
                dragView.visibility = View.INVISIBLE
                break
            }
        }
    }

    /**
     * released is true only on up or cancel. Targets that the drag view overlaps at that moment
     * get onDrop and hide the drag view.
     */
    private fun checkTargets(released: Boolean) {
        val currentDragArea = Rect()
        dragView.getHitRect(currentDragArea)
        for (target in targets) {
            val targetArea = target.rect
            if (Rect.intersects(currentDragArea, targetArea)) {
                // onDragEnter fires only when entering a target, not on every move inside it.
                if (!target.isOverTarget) {
                    target.onDragEnter()
                }
                // A release over several overlapping targets drops on each of them.
                if (released) {
                    target.onDrop()
                    dragView.visibility = View.INVISIBLE
                }
            } else {
                // onDragExit is sent only to targets that were under the drag view and no longer
                // overlap it.
                if (target.isOverTarget) {
                    target.onDragExit()
                }
            }
        }
    }

    /**
     * Tests the touch point against the view's hit rect in its parent's coordinates, rounding to
     * whole pixels.
     */
    private fun isPointInside(view: View, x: Float, y: Float): Boolean {
        val viewRect = Rect()
        view.getHitRect(viewRect)
        return viewRect.contains(Math.round(x), Math.round(y))
    }


    fun addTarget(dropTarget: DropTarget) {
        targets.add(dropTarget)
    }
}
