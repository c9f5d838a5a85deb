/*
 * Holds the event list filter: a date range, toggles for events and reminders, the chosen profile
 * ids and the selected ids. Profile ids are loaded from the database helper at construction and
 * again on reset, so the default filter covers every profile. isActive compares the current state
 * with those defaults.
 */
package com.meldaro.diaries.filters

import android.text.format.DateUtils
import com.meldaro.diaries.badge.DateHelper
import com.meldaro.diaries.db.HelperFactory
import java.util.Calendar
import java.util.Date

class EventFilter(
    var from: Date? = null,
    var to: Date? = DateHelper.setEndOfDay(Calendar.getInstance()).time,
    var events: Boolean = true,
    var reminders: Boolean = true
) {

    /**
     * Starts out with every profile id, so with 3 profiles, choosing 2 makes isActive true.
     */
    val profileIds = mutableListOf<Long>()
    val selectedIds = mutableListOf<Long>()

    init {
        reloadProfileIds()
    }

    // True when any setting differs from the default filter
    val isActive: Boolean
        get() = profileIds.size != HelperFactory.getHelper().getProfilesCount().toInt()
            || from != null
            || to == null
            || !DateUtils.isToday(to!!.time)
            || !events
            || !reminders
            || selectedIds.isNotEmpty()

    /**
     * Restores the same values the constructor defaults and init produce.
     */
    fun reset() {
        reloadProfileIds()
        from = null
        to = DateHelper.setEndOfDay(Calendar.getInstance()).time
        events = true
        reminders = true
        selectedIds.clear()
    }

    fun reloadProfileIds() {
        profileIds.clear()
        profileIds.addAll(HelperFactory.getHelper().getProfiles().map { it.id })
    }
}
