/*
 * Enumerates reminder repeat periods, each with a spinner position, a title resource and a
 * unit-name resource, where -1 marks a missing position or name.
 */
package com.meldaro.diaries.entities.enums

import com.meldaro.diaries.housekeeping.R

enum class ReminderPeriod(val spinnerPosition: Long, val titleResId: Int,
                          val nameResId: Int) {
    Once(-1, R.string.reminder_period_single_title, -1),
    EveryDay(0, R.string.reminder_period_every_day_title, R.string.reminder_period_day_name),
    EveryWeek(1, R.string.reminder_period_every_week_title, R.string.reminder_period_week_name),
    EveryMonth(2, R.string.reminder_period_every_month_title, R.string.reminder_period_month_name),
    EveryYear(3, R.string.reminder_period_every_year_title, R.string.reminder_period_year_name),
    EveryWeekday(4, R.string.reminder_period_every_weekday, -1),
    EveryWeekend(5, R.string.reminder_period_every_weekend, -1),
    Other(-1, R.string.reminder_period_other_title, -1);

    companion object {
        /**
         * Returns a fresh mutable list of the four periods that have a unit-name resource, so
         * callers may change it freely.
         */
        fun getCustomReminderValues(): MutableList<ReminderPeriod> {
            return mutableListOf(EveryDay, EveryWeek, EveryMonth, EveryYear)
        }
    }
}
