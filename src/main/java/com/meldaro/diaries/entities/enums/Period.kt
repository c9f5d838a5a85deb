/*
 * Enumerates repeat frequencies: a fixed number of times, an interval in hours, or a single
 * occurrence. Each title comes from the period string array indexed by position, so that array
 * must follow the same order. AdaptablePeriod pairs a constant with a Context so it can serve as a
 * list item keyed by that position.
 */
package com.meldaro.diaries.entities.enums

import android.content.Context
import com.meldaro.diaries.R
import com.meldaro.diaries.components.interfaces.ListItem

/**
 * Period type
 */
enum class Period(val position: Int, val amount: Int, val every: Boolean) {
    Once(0, 1, every = false),
    Twice(1, 2, every = false),
    Thrice(2, 3, every = false),
    FourTimes(3, 4, every = false),
    FiveTimes(4, 5, every = false),
    SixTimes(5, 6, every = false),
    SevenTimes(6, 7, every = false),
    EightTimes(7, 8, every = false),
    NineTimes(8, 9, every = false),
    TenTimes(9, 10, every = false),
    ElevenTimes(10, 11, every = false),
    TwelveTimes(11, 12, every = false),
    /**
     * When every is true, amount is the hour interval rather than a count, so EverySixHours means
     * one repeat each 6 hours.
     */
    EveryOneHour(12, 1, every = true),
    EveryTwoHours(13, 2, every = true),
    EveryThreeHours(14, 3, every = true),
    EveryFourHours(15, 4, every = true),
    EverySixHours(16, 6, every = true),
    EveryEightHours(17, 8, every = true),
    EveryTwelveHours(18, 12, every = true),
    /**
     * OnlyOnce has the same amount and every as Once, so only position tells them apart.
     */
    OnlyOnce(19, 1, every = false);

    fun getTitle(context: Context): String = context.resources.getStringArray(R.array.period)[position]

    class AdaptablePeriod(private val context: Context, val period: Period) : ListItem {
        override val title: String
            get() = period.getTitle(context)

        override val itemId: Long
            get() = period.position.toLong()
    }
}
