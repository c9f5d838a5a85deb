/*
 * Turns the reminder confirmation dialog into a delete prompt: its own warning and button labels,
 * deletion instead of finishing, and no remaining-events count.
 */
package com.meldaro.diaries.ui.dialogs

import android.content.Context

import com.meldaro.diaries.R
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Reminder

class DeleteReminderDialog(context: Context, reminder: Reminder) : ReminderActionDialog(context, reminder) {

    override fun finishReminder(reminder: Reminder) {
        HelperFactory.getHelper().deleteReminder(reminder)
    }

    override fun getWarningResId(): Int {
        return R.string.delete_reminder_warning
    }

    override fun getPositiveButtonResId(): Int {
        return R.string.bottom_sheet_delete
    }

    /**
     * Returning 0 makes the base dialog show the warning alone.
     */
    override fun getRemainingEventsCount(reminder: Reminder): Long {
        return 0
    }

}
