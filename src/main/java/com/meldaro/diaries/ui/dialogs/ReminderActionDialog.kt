/*
 * Builds a confirmation AlertDialog for one reminder from overridable hooks for warning text,
 * remaining-events count, button label and the finishing step. The init block calls these hooks
 * during base construction, so overrides must not depend on subclass properties. A positive click
 * finishes the reminder, reschedules alarms, then runs the optional confirm action.
 */
package com.meldaro.diaries.ui.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

import com.meldaro.diaries.R
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Reminder
import com.meldaro.diaries.logic.schedule.AlarmScheduler

open class ReminderActionDialog(context: Context, reminder: Reminder)
    : AlertDialog.Builder(context) {
    /**
     * Read at click time, so setting it after construction still takes effect.
     */
    private var confirmAction: Runnable? = null

    init {
        val text = context.getString(getWarningResId())
        val remainingEventsCount = getRemainingEventsCount(reminder)
        // With a count of 3 the message is the warning, a blank line, the events-remain label and
        // ": 3".
        setMessage(if (remainingEventsCount == 0L) text else text + "\n\n" +
                context.getString(R.string.events_remain) + ": " + remainingEventsCount)
        setNegativeButton(R.string.dialog_button_cancel, null)
        setPositiveButton(getPositiveButtonResId()) { _, _ ->
            finishReminder(reminder)
            AlarmScheduler().reschedule(context)
            if (confirmAction != null) {
                confirmAction!!.run()
            }
        }
    }

    protected open fun getWarningResId(): Int {
        return R.string.reminder_finish_warning
    }

    protected open fun getRemainingEventsCount(reminder: Reminder): Long {
        return HelperFactory.getHelper().getActiveEventsCountForReminder(reminder.id)
    }

    protected open fun getPositiveButtonResId(): Int {
        return R.string.dialog_button_yes
    }

    protected open fun finishReminder(reminder: Reminder) {
        HelperFactory.getHelper().finishReminder(reminder)
    }

    fun setConfirmAction(confirmAction: Runnable): ReminderActionDialog {
        this.confirmAction = confirmAction
        return this
    }
}
