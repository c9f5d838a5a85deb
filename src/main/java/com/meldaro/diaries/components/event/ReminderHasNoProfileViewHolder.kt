/*
 * An event row whose avatar is shown only when the stored current profile id is -1, meaning no
 * profile is selected.
 */
package com.meldaro.diaries.components.event

import android.view.View
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.components.interfaces.callbacks.EventActionListener

class ReminderHasNoProfileViewHolder(itemView: View, listener: EventActionListener)
    : EventViewHolder(itemView, listener, true, false) {

    override val showAvatar
        get() = AppPreferences.getCurrentProfileId(itemView.context) == -1L
}
