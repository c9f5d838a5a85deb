/*
 * Callbacks for Reminder actions: finish, edit, delete, and show the reminder's events.
 */
package com.meldaro.diaries.components.interfaces.callbacks

import com.meldaro.diaries.entities.Reminder

interface ReminderCallback {
    fun finishReminder(reminder: Reminder)
    fun editReminder(reminder: Reminder)
    fun deleteReminder(reminder: Reminder)
    fun showReminderEvents(reminder: Reminder)
}
