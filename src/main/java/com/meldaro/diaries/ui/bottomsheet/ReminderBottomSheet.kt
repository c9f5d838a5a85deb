/*
 * Bottom sheet of actions for one Reminder read from the "entity" argument. It shows the title and
 * status and offers finish, show events, edit, copy and delete. Each action first dismisses the
 * sheet. Apart from copy, each then passes the reminder to the optional ReminderCallback; with no
 * listener those taps only close the sheet. Copy starts EditReminderActivity itself, with the
 * reminder under "entity_copy".
 */
package com.meldaro.diaries.ui.bottomsheet

import android.content.Intent
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.ContextUtils
import com.meldaro.diaries.components.interfaces.callbacks.ReminderCallback
import com.meldaro.diaries.components.other.VectorTextView
import com.meldaro.diaries.entities.Reminder
import com.meldaro.diaries.ui.activities.edit.EditReminderActivity

class ReminderBottomSheet : BaseBottomSheetDialog() {
    /**
     * Set by the host; it may stay null, and every use checks it.
     */
    var listener: ReminderCallback? = null

    override val layoutResId: Int
        get() = R.layout.bottom_sheet_reminder

    override fun initContentView(view: View) {
        view.setBackgroundColor(ContextCompat.getColor(context!!, R.color.background))
        // The cast is to a non-null type, so a missing "entity" argument throws here.
        val reminder = arguments?.get("entity") as Reminder
        (view.findViewById(R.id.bottom_sheet_reminder_title) as TextView).text = reminder.getTitle()
        val statusTextView = view.findViewById(R.id.bottom_sheet_recipe_status) as VectorTextView
        // Formatting with "%s" gives the status title unchanged as a string.
        val statusLabel = String.format("%s", reminder.status.getTitle(context!!))
        statusTextView.text = statusLabel
        // isEnabled is set before currentTextColor is read below, so the icon tint matches the
        // text colour for this state.
        statusTextView.isEnabled = !reminder.isCompleted()
        // The prolongation icon marks auto-prolonged reminders and a dot marks the rest. mutate()
        // gives this drawable its own state, so tinting it leaves other users of the same resource
        // untouched.
        val drawable = ContextCompat.getDrawable(context!!,
                (if (reminder.autoProlong) R.drawable.icon_prolongation else R.drawable.ic_dot))!!
                .mutate()
        ContextUtils.tintDrawable(drawable, statusTextView.currentTextColor)
        statusTextView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
        val finishLayout = view.findViewById(R.id.bottom_sheet_reminder_finish) as LinearLayout
        // Completed reminders cannot be finished again, so the row is hidden.
        finishLayout.visibility = (if (reminder.isCompleted()) View.GONE else View.VISIBLE)
        finishLayout.setOnClickListener({
            // dismissAllowingStateLoss closes the sheet even after the host's state has been
            // saved.
            dismissAllowingStateLoss()
            if (listener != null)
                listener!!.finishReminder(reminder)
        })
        (view.findViewById(R.id.bottom_sheet_reminder_show_events) as LinearLayout).setOnClickListener({
            dismissAllowingStateLoss()
            if (listener != null)
                listener!!.showReminderEvents(reminder)
        })
        (view.findViewById(R.id.bottom_sheet_reminder_edit) as LinearLayout).setOnClickListener({
            dismissAllowingStateLoss()
            if (listener != null)
                listener!!.editReminder(reminder)
        })
        (view.findViewById(R.id.bottom_sheet_reminder_copy) as LinearLayout).setOnClickListener({
            dismissAllowingStateLoss()
            // The copy goes to the editor under "entity_copy", not "entity".
            val intent = Intent(context!!, EditReminderActivity::class.java)
            intent.putExtra("entity_copy", reminder)
            context!!.startActivity(intent)
        })
        (view.findViewById(R.id.bottom_sheet_reminder_delete) as LinearLayout).setOnClickListener({
            dismissAllowingStateLoss()
            if (listener != null)
                listener!!.deleteReminder(reminder)
        })
    }
}
