/*
 * Fills a reminder row with its title, a date line, the period, the number of events left (read
 * from the database helper), optional notes, a status with an icon, and the owner's avatar when no
 * current profile is set. bind dims the whole row once the reminder is completed, then calls
 * updateStatus. updateStatus can also be called on its own to refresh the status and
 * auto-prolongation line. Tapping the row opens a bottom sheet that carries the reminder under
 * "entity" and the callback given to the constructor.
 */
package com.meldaro.diaries.components.event

import android.annotation.SuppressLint
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.text.format.DateUtils
import android.view.View
import android.widget.TextView
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.badge.ContextUtils
import com.meldaro.diaries.badge.DateHelper
import com.meldaro.diaries.badge.StringChecks
import com.meldaro.diaries.badge.UiUtils
import com.meldaro.diaries.components.interfaces.callbacks.ReminderCallback
import com.meldaro.diaries.components.other.VectorTextView
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Reminder
import com.meldaro.diaries.entities.enums.ReminderRegime
import com.meldaro.diaries.entities.enums.ReminderStatus
import com.meldaro.diaries.ui.bottomsheet.ReminderBottomSheet
import de.hdodenhof.circleimageview.CircleImageView

class ReminderViewHolder(itemView: View, val dialogListener: ReminderCallback)
    : EntityViewHolder<Reminder>(itemView) {

    @SuppressLint("SetTextI18n")
    override fun bind(reminder: Reminder) {
        val ctx = itemView.context

        itemView.findViewById<TextView>(R.id.reminder_title).text = reminder.getTitle()

        // Once reminders show a single dated day with its time. Other regimes show the range from
        // startDate to completeDate. Both branches require startDate, and the range branch also
        // requires completeDate to be non-null.
        val time = if (reminder.regimeController.regime == ReminderRegime.Once) {
            DateHelper.formatDateWithYear(ctx, reminder.startDate!!) + " " +
                    ctx.getString(R.string.reminder_at) + " " +
                    DateHelper.formatDateNoMidnight(ctx, reminder.regimeController.reminderTime.time1!!)
        } else {
            DateUtils.formatDateRange(ctx, reminder.startDate!!.time,
                    reminder.completeDate!!.time, 0)
        }

        val autoProlong = reminder.regimeController.regime == ReminderRegime.Cycle

        itemView.findViewById<TextView>(R.id.reminder_start_date).text = time

        itemView.findViewById<TextView>(R.id.reminder_period).text =
                reminder.regimeController.reminderTime.period.getTitle(ctx)

        // This runs a database count on every bind, so a recycled row always shows a fresh value.
        itemView.findViewById<TextView>(R.id.reminder_left).text =
                ctx.getString(R.string.events_remain) + ": " +
                        HelperFactory.getHelper().getActiveEventsCountForReminder(reminder.id)

        // Visibility is set in both branches because a recycled row may carry a hidden or shown
        // state from an earlier reminder.
        if (StringChecks.isNullOrBlank(reminder.comment)) {
            itemView.findViewById<TextView>(R.id.reminder_comment).visibility = View.GONE
        } else {
            itemView.findViewById<TextView>(R.id.reminder_comment).text =
                    ctx.getString(R.string.common_notes) + ": " + reminder.comment
            itemView.findViewById<TextView>(R.id.reminder_comment).visibility = View.VISIBLE
        }

        // This must run before updateStatus, which reads the status text colour for the current
        // enabled state.
        setItemsEnabled(!reminder.isCompleted())

        updateStatus(reminder, if (reminder.isCompleted()) ReminderStatus.Completed else ReminderStatus.Active)

        itemView.setOnClickListener {
            val dialog = ReminderBottomSheet()
            dialog.listener = dialogListener

            dialog.arguments = ContextUtils.createArgsBundle("entity", reminder)

            val context = itemView.context
            // The row's context must be an AppCompatActivity for this cast to succeed.
            val manager = (context as AppCompatActivity).supportFragmentManager
            dialog.show(manager, "com.meldaro.diaries.fragment_dialog")
        }

        // When no profile is selected (id -1), each row shows its own owner's avatar.
        // reminder.profile must then be non-null.
        val userExists = AppPreferences.getCurrentProfileId(ctx) != -1L
        if (userExists) {
            itemView.findViewById<CircleImageView>(R.id.reminder_profile).visibility = View.GONE
        } else {
            itemView.findViewById<CircleImageView>(R.id.reminder_profile).visibility = View.VISIBLE
            UiUtils.loadAvatar(ctx, reminder.profile!!, itemView.findViewById<CircleImageView>(R.id.reminder_profile))
        }
    }

    @SuppressLint("SetTextI18n")
    fun updateStatus(reminder: Reminder, status: ReminderStatus) {
        // For example, with a count of 3 the label reads "(<auto prolongation text>: 3)".
        if (reminder.autoProlong) {
            itemView.findViewById<TextView>(R.id.reminder_autoprolong).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.reminder_autoprolong).text = "(" +
                    itemView.context.getString(R.string.edit_reminder_regime_auto_prolongation) + ": " +
                    reminder.autoProlongCount + ")"
        } else {
            itemView.findViewById<TextView>(R.id.reminder_autoprolong).visibility = View.GONE
        }
        itemView.findViewById<VectorTextView>(R.id.reminder_status).text = status.getTitle(itemView.context)

        // mutate() gives this drawable its own state, so tinting it does not recolour other uses
        // of the same resource.
        val icon = ContextCompat.getDrawable(itemView.context, if (reminder.autoProlong) R.drawable.icon_prolongation else R.drawable.ic_dot)!!.mutate()
        // The icon is tinted with the status text's current colour so the two match in both
        // enabled and disabled states.
        val listColor = itemView.findViewById<VectorTextView>(R.id.reminder_status).currentTextColor

        ContextUtils.tintDrawable(icon, listColor)
        itemView.findViewById<VectorTextView>(R.id.reminder_status).setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null)
    }

    /**
     * Text views are toggled through isEnabled. The avatar is dimmed through alpha instead, at 1
     * when enabled and 0.3 when disabled.
     */
    private fun setItemsEnabled(enabled: Boolean) {
        itemView.findViewById<TextView>(R.id.reminder_title).isEnabled = enabled
        itemView.findViewById<TextView>(R.id.reminder_start_date).isEnabled = enabled
        itemView.findViewById<VectorTextView>(R.id.reminder_status).isEnabled = enabled
        itemView.findViewById<TextView>(R.id.reminder_autoprolong).isEnabled = enabled
        itemView.findViewById<TextView>(R.id.reminder_left).isEnabled = enabled
        itemView.findViewById<TextView>(R.id.reminder_period).isEnabled = enabled
        itemView.findViewById<TextView>(R.id.reminder_comment).isEnabled = enabled
        itemView.findViewById<CircleImageView>(R.id.reminder_profile).alpha = if (enabled) 1f else 0.3f
    }
}
