/*
 * Fills one event row from an Event: a time and date or a drag handle, the title, category, avatar
 * and a completion checkbox, coloured by status. Because holders are reused, bind first resets
 * visibility, padding and listeners, then applies the event's state. applyCompletedState sets the
 * neutral or completed look; it is called both from bind and from the checkbox listener, and the
 * styling for missed and deferred events is laid on after it. Ticking the box reports to the
 * EventActionListener, and tapping the row hands that listener to an EventBottomSheet.
 */
package com.meldaro.diaries.components.event

import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.ContextUtils
import com.meldaro.diaries.badge.DateHelper
import com.meldaro.diaries.badge.UiUtils
import com.meldaro.diaries.components.interfaces.callbacks.EventActionListener
import com.meldaro.diaries.entities.Event
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.ui.bottomsheet.EventBottomSheet
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Date

/**
 * showDate decides whether the date appears beside the time, and showAvatar whether the profile
 * avatar appears. listener may be null, in which case the checkbox callback reports nothing.
 */
open class EventViewHolder(itemView: View,
                           private var listener: EventActionListener?,
                           private var showDate: Boolean,
                           open val showAvatar: Boolean) : EntityViewHolder<Event>(itemView) {

    /**
     * Public, and made visible only for events without a date.
     */
    val dragHandle = itemView.findViewById<ImageView>(R.id.event_drag)
    private val timeView = itemView.findViewById<TextView>(R.id.event_time)
    private val timeShadowView = itemView.findViewById<TextView>(R.id.event_time_shadow)
    private val dateView = itemView.findViewById<TextView>(R.id.event_date)
    private val textView = itemView.findViewById<TextView>(R.id.event_text)
    private val categoryView = itemView.findViewById<TextView>(R.id.event_category)
    private val checkBox = itemView.findViewById<CheckBox>(R.id.event_checkbox)

    override fun bind(entity: Event) {
        // Undated events have no time column, so the text gets a top padding and the drag handle
        // is shown in its place.
        if (entity.status == EventStatus.WithoutDate) {
            timeView.visibility = View.GONE
            dateView.visibility = View.GONE
            timeShadowView.visibility = View.GONE

            var paddingLeft = this.textView.paddingLeft
            val paddingTop = itemView.context.resources.getDimensionPixelSize(R.dimen.common_margin_7)
            val paddingRight = this.textView.paddingRight
            val paddingBottom = this.textView.paddingBottom
            this.textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
            this.dragHandle.visibility = View.VISIBLE
        } else {
            // Dated events drop the extra top padding set for undated rows, which a reused holder
            // may still carry.
            this.dragHandle.visibility = View.GONE
            val paddingLeft = this.textView.paddingLeft
            val paddingTop = 0
            val paddingRight = this.textView.paddingRight
            val paddingBottom = this.textView.paddingBottom
            this.textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
            this.timeView.visibility = View.VISIBLE
            // INVISIBLE keeps the shadow's width in the layout without drawing it.
            this.timeShadowView.visibility = View.INVISIBLE

            // Completed events show when they were completed, and the others show when they are
            // scheduled.
            val date: Date? = if (entity.isEventCompleted) entity.completed else entity.schedule
            if (date != null) {
                if (showDate) {
                    this.dateView.visibility = View.VISIBLE
                    this.dateView.text = DateHelper.formatDateWithoutYear(itemView.context, date)
                } else {
                    this.dateView.visibility = View.GONE
                }
                this.timeView.text = DateHelper.formatDateNoMidnight(itemView.context, date)
                // Invisible placeholder text that reserves the width of the widest time
                this.timeShadowView.text = DateHelper.formatDateNoMidnight(itemView.context, Date(2000, 1, 1, 22, 0))
            }
        }
        this.textView.text = entity.title
        val category = entity.category
        // The category line is shown only for a non-blank name.
        if (category != null && category.name != null &&
                category.name!!.isNotBlank()) {
            this.categoryView.visibility = View.VISIBLE
            this.categoryView.text = entity.category?.name
        } else {
            this.categoryView.visibility = View.GONE
        }
        // Removing the old listener before setting isChecked stops a reused holder from reporting
        // a change, for the previous event or this one, when the box state is restored.
        this.checkBox.setOnCheckedChangeListener(null)
        val isChecked = entity.isEventCompleted
        this.checkBox.isChecked = isChecked
        this.checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            applyCompletedState(isChecked)
            // The status is read before isEventCompleted changes, so the listener receives the old
            // status and the one read afterwards.
            val oldStatus = entity.status
            entity.isEventCompleted = isChecked
            listener?.onEventStatusChanged(entity, oldStatus, entity.status)
        }
        // Enabled here, then disabled again by the applyCompletedState call below for completed
        // events.
        this.checkBox.isEnabled = true

        val profile = entity.profile
        // The avatar is shown only when avatars are turned on and the event has a profile.
        if (showAvatar && profile != null) {
            val avatar = itemView.findViewById<View>(R.id.profile_avatar) as CircleImageView
            avatar.visibility = View.VISIBLE
            UiUtils.loadAvatar(itemView.context, profile, avatar)
        } else {
            val avatar = itemView.findViewById<View>(R.id.profile_avatar) as CircleImageView
            avatar.visibility = View.GONE
        }

        // Resets colours, the checkbox drawable and its background before the status branch, so a
        // reused holder drops a previous event's missed or deferred look.
        applyCompletedState(entity.isEventCompleted)
        val color: Int
        // Only Missed and Deferred override the look; other statuses keep what applyCompletedState
        // set.
        when (entity.status) {
            EventStatus.Missed -> {
                color = ContextCompat.getColor(itemView.context, R.color.icon_missed)
                this.checkBox.setButtonDrawable(R.drawable.circle_checkbox_off_red)
                this.checkBox.setBackgroundResource(R.drawable.event_icon_missed)
                this.checkBox.background.alpha = 100
                this.timeView.setTextColor(color)
                this.dateView.setTextColor(color)
            }
            EventStatus.Deferred -> {
                color = ContextCompat.getColor(itemView.context, R.color.icon_deferred)
                this.checkBox.setButtonDrawable(R.drawable.circle_checkbox_off_defer)
                this.checkBox.setBackgroundResource(R.drawable.icon_defer)
                this.checkBox.background.alpha = 100
                this.timeView.setTextColor(color)
                this.dateView.setTextColor(color)
            }
            else -> { }
        }
        // A tap opens the event's bottom sheet with the entity stored under the "entity" key. The
        // item view's context must be an AppCompatActivity for the cast to succeed.
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val bottomSheet = EventBottomSheet()
                bottomSheet.setListener(listener)
                bottomSheet.arguments = ContextUtils.createArgsBundle("entity", entity)
                bottomSheet.show((itemView.context as AppCompatActivity).supportFragmentManager, "com.meldaro.diaries.fragment_dialog")
            }
        })
    }

    /**
     * Time and date take the category line's current text colour and the status background is
     * removed. A checked box is disabled, so a completed event cannot be unticked from the row.
     * Because the checkbox listener calls this too, ticking a missed or deferred event clears that
     * styling at once.
     */
    fun applyCompletedState(isChecked: Boolean) {
        val baseColor = categoryView.currentTextColor
        this@EventViewHolder.timeView.setTextColor(baseColor)
        this@EventViewHolder.dateView.setTextColor(baseColor)
        this@EventViewHolder.checkBox.setButtonDrawable(if (isChecked) R.drawable.circle_checkbox_on else R.drawable.circle_checkbox_off)
        this@EventViewHolder.checkBox.background = null
        this@EventViewHolder.checkBox.isEnabled = !isChecked
    }
}
