/*
 * Units a day count can be entered in, each with its length in days and a limit, shown as list
 * items keyed by id.
 */
package com.meldaro.diaries.entities.enums

import com.meldaro.diaries.R
import com.meldaro.diaries.components.interfaces.ListItem

/**
 * Type counters on the number days
 */
enum class DaysCountType(
        val id: Long,
        val daysCount: Int,
        val limit: Int,
        val titleId: Int) : ListItem {

    /**
     * Each limit times daysCount covers about a year: 365 × 1, 52 × 7 = 364 and 12 × 30 = 360
     * days.
     */
    Days(0, 1, 365, R.string.regime_days),
    Weeks(1, 7, 52, R.string.regime_weeks),
    Months(2, 30, 12, R.string.regime_months);

    override val title: String
        get() = ""

    override val itemId: Long
        get() = id
}
