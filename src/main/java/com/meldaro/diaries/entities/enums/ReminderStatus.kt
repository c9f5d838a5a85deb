/*
 * Lifecycle states of a reminder, each resolving to a localized title through its string resource.
 */
package com.meldaro.diaries.entities.enums

import android.content.Context
import com.meldaro.diaries.R

enum class ReminderStatus(val titleId: Int) {
    Inactive(R.string.reminder_status_inactive),
    Active(R.string.reminder_status_active),
    Completed(R.string.reminder_status_completed),
    Archived(R.string.reminder_status_archived);

    fun getTitle(context: Context) = context.getString(titleId)
}
