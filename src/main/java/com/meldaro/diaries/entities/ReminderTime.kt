/*
 * Holds a reminder's schedule: a Period plus up to twelve time-of-day slots, persisted through
 * ORMLite as one row with the period as its enum name and each slot as an HH:mm:ss string. Slots
 * are filled either from an explicit list (updateFromList) or derived from a start and an end
 * (updateEvery), which first clears every slot through reset. Construction with no first time runs
 * updateEvery with default hours. getDates reads the slots back: counted periods return their
 * first slots in order, while every-N-hours periods treat time1 and time2 as a range and expand it
 * in steps of the period's amount. Slots and period must stay in step, because getDates asserts
 * non-null on each slot it reads.
 */
package com.meldaro.diaries.entities

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.meldaro.diaries.entities.enums.Period
import java.util.Calendar
import java.util.Date

/**
 * Every constructor parameter has a default, so the class can be built with no arguments; with
 * those defaults the init block derives a single slot for Once.
 */
class ReminderTime(
    period: Period = Period.Once,
    time1: Date? = null,
    time2: Date? = null,
    time3: Date? = null,
    time4: Date? = null,
    time5: Date? = null,
    time6: Date? = null,
    time7: Date? = null,
    time8: Date? = null,
    time9: Date? = null,
    time10: Date? = null,
    time11: Date? = null,
    time12: Date? = null
) : Entity() {
    /**
     * Stored by enum name, and a row without a value reads as Once. It decides how many slots
     * getDates reads and how updateEvery fills them, so changing it without refilling the slots
     * can make getDates throw.
     */
    @DatabaseField(dataType = DataType.ENUM_STRING, defaultValue = "Once")
    var period: Period = period

    /**
     * The date pattern keeps only hours, minutes and seconds, so a slot's calendar day is not
     * persisted; time2 to time12 use the same pattern. For every-N-hours periods time2 holds the
     * range end rather than a second reminder time.
     */
    @DatabaseField(dataType = DataType.DATE_STRING, format = "HH:mm:ss", columnName = "time_1")
    var time1: Date? = time1

    @DatabaseField(dataType = DataType.DATE_STRING, format = "HH:mm:ss", columnName = "time_2")
    var time2: Date? = time2

    @DatabaseField(dataType = DataType.DATE_STRING, format = "HH:mm:ss", columnName = "time_3")
    var time3: Date? = time3

    @DatabaseField(dataType = DataType.DATE_STRING, format = "HH:mm:ss", columnName = "time_4")
    var time4: Date? = time4

    @DatabaseField(dataType = DataType.DATE_STRING, format = "HH:mm:ss", columnName = "time_5")
    var time5: Date? = time5

    @DatabaseField(dataType = DataType.DATE_STRING, format = "HH:mm:ss", columnName = "time_6")
    var time6: Date? = time6

    @DatabaseField(dataType = DataType.DATE_STRING, format = "HH:mm:ss", columnName = "time_7")
    var time7: Date? = time7

    @DatabaseField(dataType = DataType.DATE_STRING, format = "HH:mm:ss", columnName = "time_8")
    var time8: Date? = time8

    @DatabaseField(dataType = DataType.DATE_STRING, format = "HH:mm:ss", columnName = "time_9")
    var time9: Date? = time9

    @DatabaseField(dataType = DataType.DATE_STRING, format = "HH:mm:ss", columnName = "time_10")
    var time10: Date? = time10

    @DatabaseField(dataType = DataType.DATE_STRING, format = "HH:mm:ss", columnName = "time_11")
    var time11: Date? = time11

    @DatabaseField(dataType = DataType.DATE_STRING, format = "HH:mm:ss", columnName = "time_12")
    var time12: Date? = time12

    /**
     * Runs after the property initializers: the times given to the constructor, which fill the
     * slots from time1 on, are kept; only when none is given are the defaults for period filled in.
     */
    init {
        // Reads the constructor parameter; a later slot passed without a first one is wiped by the
        // reset inside updateEvery.
        if (time1 == null)
            updateEvery(null, null)
    }

    /**
     * Returns the slots that make up one day's schedule for the current period, in slot order for
     * counted periods and in time order for every-N-hours periods.
     */
    fun getDates(): List<Date> {
        return when (period) {
            // Each !! throws a NullPointerException when a slot the period needs is empty, for
            // example Twice with time2 null.
            Period.Once, Period.OnlyOnce -> datesOf(time1!!)
            Period.Twice -> datesOf(time1!!, time2!!)
            Period.Thrice -> datesOf(time1!!, time2!!, time3!!)
            Period.FourTimes -> datesOf(time1!!, time2!!, time3!!, time4!!)
            Period.FiveTimes -> datesOf(time1!!, time2!!, time3!!, time4!!, time5!!)
            Period.SixTimes -> datesOf(time1!!, time2!!, time3!!, time4!!, time5!!, time6!!)
            Period.SevenTimes -> datesOf(time1!!, time2!!, time3!!, time4!!, time5!!, time6!!, time7!!)
            Period.EightTimes -> datesOf(time1!!, time2!!, time3!!, time4!!, time5!!, time6!!, time7!!, time8!!)
            Period.NineTimes -> datesOf(time1!!, time2!!, time3!!, time4!!, time5!!, time6!!, time7!!, time8!!, time9!!)
            Period.TenTimes -> datesOf(time1!!, time2!!, time3!!, time4!!, time5!!, time6!!, time7!!, time8!!, time9!!, time10!!)
            Period.ElevenTimes -> datesOf(time1!!, time2!!, time3!!, time4!!, time5!!, time6!!, time7!!, time8!!, time9!!, time10!!, time11!!)
            Period.TwelveTimes -> datesOf(time1!!, time2!!, time3!!, time4!!, time5!!, time6!!, time7!!, time8!!, time9!!, time10!!, time11!!, time12!!)
            Period.EveryOneHour, Period.EveryTwoHours, Period.EveryThreeHours, Period.EveryFourHours,
            Period.EverySixHours, Period.EveryEightHours, Period.EveryTwelveHours -> {
                // time1 and time2 are not returned as they stand here but expanded into every step
                // between them.
                getEveryRangeDates()
            }
            else -> throw IllegalArgumentException("Invalid period for medication time: $period")
        }
    }

    fun getEveryRangeDates(): List<Date> {
        val out = mutableListOf<Date>()
        // Only periods flagged as every-N-hours have a range to expand; any other period throws
        // here rather than stepping by its amount.
        if (!period.every) {
            throw IllegalStateException("getEveryRangeDates is not applicable for ${period.position}")
        }

        // time1 is the range start and time2 its end; they go into separate calendars, so the
        // stepping below never changes the stored slots.
        val endTime = Calendar.getInstance().apply { time = this@ReminderTime.time2 }
        val firstTime = Calendar.getInstance().apply { time = this@ReminderTime.time1 }
        // An end earlier than the start means the range crosses midnight, so the end moves one day
        // later: 22:00 to 06:00 becomes 22:00 to 06:00 of the following day.
        if (endTime.before(firstTime)) {
            endTime.add(Calendar.DAY_OF_MONTH, 1)
        }
        // The start is always included. Steps of period.amount hours are then added while they do
        // not pass the end, so the end appears only when it falls exactly on a step. Example:
        // 08:00 to 22:00 with an amount of 4 gives 08:00, 12:00, 16:00 and 20:00, since 24:00 is
        // past the end.
        out.add(firstTime.time)
        firstTime.add(Calendar.HOUR_OF_DAY, period.amount)
        // For a range across midnight, 22:00 to 06:00 with an amount of 4 gives 22:00, 02:00 and
        // 06:00, the last two dated one day after the first.
        while (!endTime.before(firstTime)) {
            out.add(firstTime.time)
            firstTime.add(Calendar.HOUR_OF_DAY, period.amount)
        }
        return out
    }

    /**
     * Only collects the values into a list.
     */
    private fun datesOf(vararg values: Date): List<Date> {
        return values.toList()
    }

    /**
     * Clears all twelve slots but leaves period unchanged; updateEvery calls it first so slots
     * beyond the new period's count do not keep old values.
     */
    fun reset() {
        time1 = null
        time2 = null
        time3 = null
        time4 = null
        time5 = null
        time6 = null
        time7 = null
        time8 = null
        time9 = null
        time10 = null
        time11 = null
        time12 = null
    }

    /**
     * Overwrites every slot from the list without changing period.
     */
    fun updateFromList(dates: List<Date>) {
        if (dates.isEmpty()) {
            // An empty list falls back to the default times for the current period.
            updateEvery(null, null)
        } else {
            // Slot n takes list element n - 1; slots past the list's end become null and elements
            // after the twelfth are dropped. getDates succeeds afterwards only if the list held at
            // least as many times as the period reads.
            time1 = get(dates, 0)
            time2 = get(dates, 1)
            time3 = get(dates, 2)
            time4 = get(dates, 3)
            time5 = get(dates, 4)
            time6 = get(dates, 5)
            time7 = get(dates, 6)
            time8 = get(dates, 7)
            time9 = get(dates, 8)
            time10 = get(dates, 9)
            time11 = get(dates, 10)
            time12 = get(dates, 11)
        }
    }

    /**
     * Rebuilds the slots for the current period from a start and an end, either of which may be
     * null.
     */
    fun updateEvery(start: Date?, end: Date?) {
        reset()
        // Stored first so the hour and minute reads below can use them; every branch overwrites
        // time1, while for Once and OnlyOnce time2 keeps the given end.
        this.time1 = start
        this.time2 = end
        // Hours come from the deprecated Date accessors in the default time zone; a null start or
        // end means hour 8 or hour 22.
        val startHour = time1?.hours ?: 8
        val endHour = time2?.hours ?: 22
        // Integer division spreads the counted times from the start hour toward the end hour, so
        // the last may fall short of the end. From 8 to 22 with an amount of 3, (22 - 8) / 2 = 7
        // gives 8, 15 and 22; with an amount of 4, 14 / 3 = 4 gives 8, 12, 16 and 20. An amount of
        // 1 or less gives an interval of 0.
        val interval = if (period.amount > 1) {
            (endHour - startHour) / (period.amount - 1)
        } else {
            0
        }
        // One calendar serves every slot: today's date, the start's minutes, and zero seconds and
        // milliseconds. Each branch sets only the hour before reading time, so all slots share
        // those minutes.
        val hoursCal = Calendar.getInstance()
        hoursCal.set(Calendar.HOUR_OF_DAY, 0)
        val startMinutes = time1?.minutes ?: 0
        hoursCal.set(Calendar.MINUTE, startMinutes)
        hoursCal.set(Calendar.SECOND, 0)
        hoursCal.set(Calendar.MILLISECOND, 0)
        when (period) {
            Period.TwelveTimes -> {
                // Slot n gets startHour + (n - 1) * interval, and each smaller counted branch
                // repeats this for fewer slots. Calendar is lenient by default, so an hour outside
                // 0 to 23, as with an end before the start, rolls into a neighbouring day instead
                // of failing.
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 11 * interval)
                this.time12 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 10 * interval)
                this.time11 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 9 * interval)
                this.time10 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 8 * interval)
                this.time9 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 7 * interval)
                this.time8 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 6 * interval)
                this.time7 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 5 * interval)
                this.time6 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 4 * interval)
                this.time5 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 3 * interval)
                this.time4 = hoursCal.time
                // The order of the assignments has no effect, since each set replaces the hour
                // before the time is read.
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour)
                this.time1 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 1 * interval)
                this.time2 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 2 * interval)
                this.time3 = hoursCal.time
            }
            Period.ElevenTimes -> {
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 10 * interval)
                this.time11 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 9 * interval)
                this.time10 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 8 * interval)
                this.time9 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 7 * interval)
                this.time8 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 6 * interval)
                this.time7 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 5 * interval)
                this.time6 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 4 * interval)
                this.time5 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 3 * interval)
                this.time4 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour)
                this.time1 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 1 * interval)
                this.time2 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 2 * interval)
                this.time3 = hoursCal.time
            }
            Period.TenTimes -> {
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 9 * interval)
                this.time10 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 8 * interval)
                this.time9 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 7 * interval)
                this.time8 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 6 * interval)
                this.time7 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 5 * interval)
                this.time6 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 4 * interval)
                this.time5 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 3 * interval)
                this.time4 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour)
                this.time1 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 1 * interval)
                this.time2 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 2 * interval)
                this.time3 = hoursCal.time
            }
            Period.NineTimes -> {
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 8 * interval)
                this.time9 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 7 * interval)
                this.time8 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 6 * interval)
                this.time7 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 5 * interval)
                this.time6 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 4 * interval)
                this.time5 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 3 * interval)
                this.time4 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour)
                this.time1 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 1 * interval)
                this.time2 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 2 * interval)
                this.time3 = hoursCal.time
            }
            Period.EightTimes -> {
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 7 * interval)
                this.time8 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 6 * interval)
                this.time7 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 5 * interval)
                this.time6 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 4 * interval)
                this.time5 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 3 * interval)
                this.time4 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour)
                this.time1 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 1 * interval)
                this.time2 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 2 * interval)
                this.time3 = hoursCal.time
            }
            Period.SevenTimes -> {
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 6 * interval)
                this.time7 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 5 * interval)
                this.time6 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 4 * interval)
                this.time5 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 3 * interval)
                this.time4 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour)
                this.time1 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 1 * interval)
                this.time2 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 2 * interval)
                this.time3 = hoursCal.time
            }
            Period.SixTimes -> {
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 5 * interval)
                this.time6 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 4 * interval)
                this.time5 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 3 * interval)
                this.time4 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour)
                this.time1 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 1 * interval)
                this.time2 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 2 * interval)
                this.time3 = hoursCal.time
            }
            Period.FiveTimes -> {
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 4 * interval)
                this.time5 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 3 * interval)
                this.time4 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour)
                this.time1 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 1 * interval)
                this.time2 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 2 * interval)
                this.time3 = hoursCal.time
            }
            Period.FourTimes -> {
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 3 * interval)
                this.time4 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour)
                this.time1 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 1 * interval)
                this.time2 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 2 * interval)
                this.time3 = hoursCal.time
            }
            Period.Thrice -> {
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour)
                this.time1 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 1 * interval)
                this.time2 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour + 2 * interval)
                this.time3 = hoursCal.time
            }
            // Once (and OnlyOnce) and Twice ignore the start and end hours and use fixed 12:00 and
            // 18:00, keeping only the start's minutes.
            Period.Once, Period.OnlyOnce -> {
                hoursCal.set(Calendar.HOUR_OF_DAY, 12)
                this.time1 = hoursCal.time
            }
            Period.Twice -> {
                hoursCal.set(Calendar.HOUR_OF_DAY, 12)
                this.time1 = hoursCal.time
                hoursCal.set(Calendar.HOUR_OF_DAY, 18)
                this.time2 = hoursCal.time
            }
            Period.EveryOneHour, Period.EveryTwoHours, Period.EveryThreeHours, Period.EveryFourHours,
            Period.EverySixHours, Period.EveryEightHours, Period.EveryTwelveHours -> {
                // in case of "Every X" - using hours as start/end bounds.
                hoursCal.set(Calendar.HOUR_OF_DAY, startHour)
                this.time1 = hoursCal.time
                // The end keeps the start's minutes, not its own, because the calendar's minute
                // was set from the start.
                hoursCal.set(Calendar.HOUR_OF_DAY, endHour)
                this.time2 = hoursCal.time
            }
            else -> throw IllegalArgumentException("Invalid period for medication time: $period")
        }
    }

    /**
     * Bounds-checked lookup for updateFromList: an index at or past the list size yields null
     * instead of throwing.
     */
    private fun get(list: List<Date>, index: Int): Date? {
        return if (index < list.size) {
            list[index]
        } else {
            null
        }
    }
}
