package com.meldaro.diaries.components.interfaces.callbacks

import com.meldaro.diaries.entities.Reminder

interface ReminderCallback {
    fun onReminderAdded(reminder: Reminder)
    fun onReminderRemoved(reminder: Reminder)
    fun onReminderShown(reminder: Reminder)
    fun onReminderDismissed(reminder: Reminder)
}
