/*
 * Converts between Date and text, and adjusts Calendar values. Fixed patterns use a new
 * SimpleDateFormat on each call, in the device's default zone and locale. The context-taking
 * methods use DateUtils for locale-aware output. Both parse methods go through parseDate. The
 * Calendar setters change the calendar passed in and return it, as startOfDay does with
 * clearSeconds.
 */
package com.meldaro.diaries.badge

import android.annotation.SuppressLint
import android.content.Context
import android.text.format.DateFormat
import android.text.format.DateUtils
import com.meldaro.diaries.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

object DateHelper {
    private const val DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss"
    private const val TIME_PATTERN = "HH:mm"

    @SuppressLint("SimpleDateFormat")
    fun formatDate(date: Date): String {
        return SimpleDateFormat("yyyy-MM-dd").format(date)
    }

    @SuppressLint("SimpleDateFormat")
    fun formatDateMinutes(date: Date): String {
        return SimpleDateFormat("yyyy-MM-dd HH:mm").format(date)
    }

    @SuppressLint("SimpleDateFormat")
    fun formatDateTime(date: Date): String {
        return SimpleDateFormat(DATE_TIME_PATTERN).format(date)
    }

    @SuppressLint("SimpleDateFormat")
    fun parseDateTime(s: String?): Date? {
        return parseDate(s, DATE_TIME_PATTERN)
    }

    /**
     * Returns null when StringChecks reports the input null or blank, or when parsing throws; the
     * exception only reaches Logger. Text after a full match is ignored, so "2024-03-05 10:00:00x"
     * still parses.
     */
    private fun parseDate(s: String?, pattern: String): Date? {
        if (StringChecks.isNullOrBlank(s)) {
            return null
        }
        var date: Date? = null
        try {
            date = SimpleDateFormat(pattern).parse(s)
        } catch (e: Exception) {
            Logger.logThrowable(e)
        }

        return date
    }

    fun formatDateFull(context: Context, date: Date): String {
        return DateUtils.formatDateTime(context, date.time, DateUtils.FORMAT_SHOW_YEAR or
                DateUtils.FORMAT_NUMERIC_DATE)
    }

    fun formatDateWithYear(context: Context, date: Date): String {
        return DateUtils.formatDateTime(context, date.time, DateUtils.FORMAT_SHOW_YEAR)
    }

    fun formatDateWithoutYear(context: Context, date: Date): String {
        return DateUtils.formatDateTime(context, date.time, DateUtils.FORMAT_NO_YEAR or
                DateUtils.FORMAT_ABBREV_MONTH)
    }

    /**
     * FORMAT_NO_NOON and FORMAT_NO_MIDNIGHT keep 12:00 and 0:00 as clock times instead of words.
     */
    fun formatDateNoMidnight(context: Context, date: Date): String {
        return DateUtils.formatDateTime(context, date.time, DateUtils.FORMAT_SHOW_TIME or
                DateUtils.FORMAT_NO_NOON or DateUtils.FORMAT_NO_MIDNIGHT)
    }

    fun formatTime(date: Date): String {
        return SimpleDateFormat(TIME_PATTERN).format(date)
    }

    /**
     * Unset date fields default to the epoch, so "10:30" gives 1 January 1970 at 10:30 local time.
     */
    fun parseTime(s: String?): Date? {
        return parseDate(s, TIME_PATTERN)
    }

    fun is24HourFormat(context: Context): Boolean {
        return DateFormat.is24HourFormat(context)
    }

    fun toCalendar(date: Date): Calendar {
        val cal = Calendar.getInstance()
        cal.time = date
        return cal
    }

    fun clearSeconds(calendar: Calendar): Calendar {
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar
    }

    fun startOfDay(calendar: Calendar): Calendar {
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        return clearSeconds(calendar)
    }

    fun endOfDay(date: Date): Calendar {
        val cal = Calendar.getInstance()
        cal.time = date
        return setEndOfDay(cal)
    }

    fun setEndOfDay(calendar: Calendar): Calendar {
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        calendar.set(Calendar.SECOND, 59)
        calendar.set(Calendar.MILLISECOND, 999)
        return calendar
    }

    /**
     * The value is rendered with toString, so 45 gives "45", a space and the localized short
     * minute unit.
     */
    fun formatDuration(length: Any, context: Context): String {
        return "$length ${context.getString(R.string.min_short)}"
    }

    // Monday is 1, Sunday is 7
    fun getDayOfWeekIndex(c: Calendar): Int {
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so subtracting one maps Monday 2 to 1 and
        // Saturday 7 to 6, and Sunday is set to 7 instead.
        return if (c.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) c.get(Calendar.DAY_OF_WEEK) - 1 else 7
    }

    // Number of calendar days between two dates, also across year boundaries
    fun daysBetween(day1: Calendar, day2: Calendar): Int {
        var day1 = day1.clone() as Calendar
        var day2 = day2.clone() as Calendar
        if (day1[Calendar.YEAR] == day2[Calendar.YEAR]) {
            return Math.abs(day1[Calendar.DAY_OF_YEAR] - day2[Calendar.DAY_OF_YEAR])
        }

        if (day2[Calendar.YEAR] > day1[Calendar.YEAR]) {
            val temp = day1
            day1 = day2
            day2 = temp
        }
        // After the swap, day1 is in the later year. Each step back adds the length of the year it
        // lands in. Then day2's day of year is taken off, and day1's day of year from before the
        // loop is added. Example: 2023-12-31 (day 365) and 2024-01-01 (day 1) give 365 - 365 + 1 =
        // 1.
        var extraDays = 0
        var dayOfYear = day1[Calendar.DAY_OF_YEAR]
        while (day1[Calendar.YEAR] > day2[Calendar.YEAR]) {
            day1.add(Calendar.YEAR, -1)
            extraDays += day1.getActualMaximum(Calendar.DAY_OF_YEAR)
        }

        return extraDays - day2[Calendar.DAY_OF_YEAR] + dayOfYear
    }
}
