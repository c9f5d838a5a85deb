/*
 * Builds the alarm screen's drag-to-act control: a central icon the user drags onto one of three
 * targets to complete, defer or dismiss the alarm. setupViews inflates the layout, gives each
 * target an AlarmDropListener and sends every touch on this layout through a DragTouchHandler that
 * moves the icon and tracks the targets. While idle, a pulsing circle shows and the icon's pill
 * animation repeats through a handler message that reposts itself. Starting a drag stops both, and
 * they come back only when the drag ends away from every target. The icon's tag is the flag shared
 * between the drop listeners and the drag-end callback.
 */
package com.meldaro.diaries.ui.views.alarm

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.meldaro.diaries.R
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.badge.ContextUtils
import com.meldaro.diaries.config.AlarmMessages
import com.meldaro.diaries.components.interfaces.drag.DragActionListener
import com.meldaro.diaries.components.interfaces.drag.DropTargetListener
import com.meldaro.diaries.components.listeners.DragTouchHandler

/**
 * Covers the deprecated no-argument Handler, Resources.getColor and setBackgroundDrawable calls
 * used below.
 */
@Suppress("DEPRECATION")
class AlarmControlView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                 defStyleAttr: Int = 0)
    : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * Stays null until setActionListener is called; a drop before that still records the tutorial
     * but notifies nobody.
     */
    private var actionListener: AlarmActionListener? = null

    // Restarts the pill animation each time the delayed message arrives
    private val handler = object :Handler(){
        // Bound to the looper of the thread that builds the view; each delivery restarts the
        // animation, and startPillAnimation posts the next message, which keeps the loop going.
        override fun dispatchMessage(msg: Message) {
            if (msg.what == AlarmMessages.PILL_ANIMATION_MESSAGE) {
                startPillAnimation()
            }
            super.dispatchMessage(msg)
        }
    }

    init {
        setupViews(context)
    }

    private fun setupViews(context: Context) {
        inflate(context, R.layout.view_alarm, this)

        // Read once here and captured by all three drop callbacks, so a drop on any target marks
        // the tutorial shown, and later instances never show the hint.
        val showTutorial = !AppPreferences.isAlarmTutorialShown(context)
        if (showTutorial) {
            findViewById<TextView>(R.id.alarm_drag_tutorial).visibility = View.VISIBLE
            findViewById<TextView>(R.id.alarm_drag_tutorial)
                    .startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.pulse_fade))
        }

        // All three targets share the one drag icon and differ only in highlight colour and in the
        // listener method their Runnable calls.
        findViewById<DropTargetImageView>(R.id.alarm_action_complete).setDragListener(AlarmDropListener(
                findViewById<DragImageView>(R.id.alarm_action_icon),
                findViewById<ImageView>(R.id.alarm_action_complete),
                resources.getColor(R.color.alarm_action_take),
                Runnable {
                    if (showTutorial) {
                        AppPreferences.setAlarmTutorialShown(context)
                    }
                    actionListener?.onComplete()
                }
        ))
        findViewById<DropTargetImageView>(R.id.alarm_action_defer).setDragListener(AlarmDropListener(
                findViewById<DragImageView>(R.id.alarm_action_icon),
                findViewById<ImageView>(R.id.alarm_action_defer),
                resources.getColor(R.color.alarm_action_defer),
                Runnable {
                    if (showTutorial) {
                        AppPreferences.setAlarmTutorialShown(context)
                    }
                    actionListener?.onDefer()
                }
        ))
        findViewById<DropTargetImageView>(R.id.alarm_action_dismiss).setDragListener(AlarmDropListener(
                findViewById<DragImageView>(R.id.alarm_action_icon),
                findViewById<ImageView>(R.id.alarm_action_dismiss),
                resources.getColor(R.color.alarm_action_dismiss),
                Runnable {
                    if (showTutorial) {
                        AppPreferences.setAlarmTutorialShown(context)
                    }
                    actionListener?.onDismiss()
                }
        ))
        // The icon drawable is tinted white once at setup, before any drag starts.
        ContextUtils.tintDrawable(findViewById<DragImageView>(R.id.alarm_action_icon).drawable, Color.WHITE)
        findViewById<DragImageView>(R.id.alarm_action_icon).dragListener = object :DragActionListener {
            override fun onDragStarted() {
                ContextUtils.fastVibrate(getContext())
                hideCircle()
                cancelPillAnimation()
            }

            override fun onDragEnded() {
                // The tag is set to true while the icon is over a drop target
                val droppedOnTarget = findViewById<DragImageView>(R.id.alarm_action_icon).tag == true
                if (!droppedOnTarget) {
                    showCircle()
                    startPillAnimation()
                }
            }
        }
        // Attached to this whole layout, so a touch anywhere inside it reaches the handler, not
        // only touches on the icon.
        val touchHandler = DragTouchHandler(
                findViewById<DragImageView>(R.id.alarm_action_icon),
                resources.getDimensionPixelSize(R.dimen.alarm_circle_offset)
                )
        touchHandler.addTarget(findViewById<DropTargetImageView>(R.id.alarm_action_complete))
        touchHandler.addTarget(findViewById<DropTargetImageView>(R.id.alarm_action_defer))
        touchHandler.addTarget(findViewById<DropTargetImageView>(R.id.alarm_action_dismiss))
        setOnTouchListener(touchHandler)

        // Starts the idle state: the circle pulses and the first pill message is queued.
        showCircle()
        startPillAnimation()
    }

    /**
     * Only the complete target changes: true shows the details button image, false the single-take
     * image.
     */
    fun setMultipleIcons(isMultiple: Boolean) {
        findViewById<DropTargetImageView>(R.id.alarm_action_complete)
                .setImageResource(when(isMultiple) {
                    true -> R.drawable.button_complete_details
                    else -> R.drawable.alarm_action_take
                })
    }

    private fun startPillAnimation() {
        findViewById<DragImageView>(R.id.alarm_action_icon).clearAnimation()
        findViewById<DragImageView>(R.id.alarm_action_icon).startAnimation(AnimationUtils.loadAnimation(context, R.anim.alarm_pill))
        // Queues the message that calls this method again 2000 ms later; only cancelPillAnimation
        // breaks the loop.
        handler.sendEmptyMessageDelayed(AlarmMessages.PILL_ANIMATION_MESSAGE, 2000)
    }

    fun cancelPillAnimation() {
        findViewById<DragImageView>(R.id.alarm_action_icon).clearAnimation()
        // Clears every pending message of this type, so a restart later queues exactly one loop.
        handler.removeMessages(AlarmMessages.PILL_ANIMATION_MESSAGE)
    }

    fun hideCircle() {
        findViewById<View>(R.id.alarm_circle).visibility = View.GONE
        findViewById<View>(R.id.alarm_circle).clearAnimation()
    }

    private fun showCircle() {
        findViewById<View>(R.id.alarm_circle).visibility = View.VISIBLE
        findViewById<View>(R.id.alarm_circle).startAnimation(AnimationUtils.loadAnimation(context, R.anim.alarm_icon))
    }

    fun setActionListener(alarmActionListener: AlarmActionListener) {
        this.actionListener = alarmActionListener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Passes the smaller encoded spec for both sides; when both specs carry the same mode,
        // e.g. EXACTLY 800 by 600, the view is measured 600 by 600.
        val w = Math.min(widthMeasureSpec, heightMeasureSpec)
        super.onMeasure(w, w)
    }

    interface AlarmActionListener {

        fun onDismiss()

        fun onComplete()

        fun onDefer()
    }

    private class AlarmDropListener(private val dragView: View, private val targetView: ImageView,
                                    private val color: Int, private val action: Runnable) : DropTargetListener {

        override fun onDragEnter() {
            // True marks the icon as over a target; onDragEnded reads it to decide whether to
            // restore the idle animations.
            dragView.tag = true
            targetView.setBackgroundResource(R.drawable.background_alarm_action)
            ContextUtils.tintDrawable(targetView.background, color)
            ContextUtils.fastVibrate(targetView.context)
        }

        override fun onDragExit() {
            dragView.tag = null
            // Clears the highlight; setBackground exists only from Jelly Bean, so older versions
            // use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                targetView.background = null
            } else {
                targetView.setBackgroundDrawable(null)
            }
        }

        /**
         * Runs the Runnable passed in at construction, which records the tutorial and calls the
         * matching AlarmActionListener method.
         */
        override fun onDrop() {
            action.run()
        }
    }
}
