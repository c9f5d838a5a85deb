package com.meldaro.diaries.components.adapters

import android.content.Context
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Event

/**
 * Implementation of [HistoryAdapter] used in Reminder History.
 */
class ReminderHistoryAdapter(context: Context, private val reminderId: Long) : HistoryAdapter(context) {

    /**
     * Fetches only this reminder's events, one page of paging at a time.
     */
    override fun loadEvents(): List<Event> {
        return HelperFactory.getHelper().getEventsForReminder(reminderId, paging)
    }

    /**
     * Always reports a single profile for this list.
     */
    override fun hasMultipleProfiles(): Boolean {
        return false
    }
}
