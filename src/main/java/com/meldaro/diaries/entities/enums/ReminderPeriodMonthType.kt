/*
 * Lists the ways a monthly reminder can be pinned to its start date and turns each into a display
 * string. The companion's array functions build option lists that all start with DayInCalendar.
 * spinnerPositionOf maps a chosen type back to its index in such a list, so the same list must be
 * used to fill a spinner and to look up its position. title reads the day of month, the weekday
 * and the weekday occurrence from the start date and picks a string resource from them.
 */
package com.meldaro.diaries.entities.enums

import android.content.Context
import com.meldaro.diaries.housekeeping.R
import java.util.Calendar

enum class ReminderPeriodMonthType {
    DayInCalendar,
    StartWeekOfMonth,
    WeekOfMonth,
    EndWeekOfMonth,
    LastDayOfMonth;

    companion object {
        /**
         * Each of these functions returns a new array, so the order written here is the index
         * order that spinnerPositionOf will report.
         */
        fun betweenWeekOfMonth(): Array<ReminderPeriodMonthType> {
            return arrayOf(DayInCalendar, WeekOfMonth)
        }

        fun endWeekOfMonth(): Array<ReminderPeriodMonthType> {
            return arrayOf(DayInCalendar, WeekOfMonth, EndWeekOfMonth)
        }

        /**
         * The only option set that offers StartWeekOfMonth.
         */
        fun firstWeekOfMonth(): Array<ReminderPeriodMonthType> {
            return arrayOf(DayInCalendar, StartWeekOfMonth)
        }

        /**
         * The largest option set, holding every type except StartWeekOfMonth.
         */
        fun lastDayOfMonth(): Array<ReminderPeriodMonthType> {
            return arrayOf(DayInCalendar, WeekOfMonth, EndWeekOfMonth, LastDayOfMonth)
        }

        /**
         * Only DAY_OF_MONTH, DAY_OF_WEEK and DAY_OF_WEEK_IN_MONTH are read from startDate, so its
         * time of day has no effect on the label.
         */
        fun title(type: ReminderPeriodMonthType, context: Context, startDate: Calendar): String {
            return when (type) {
                DayInCalendar -> {
                    // Appends the number directly to the resource text with no separator, e.g. a
                    // start on the 15th gives the resource text followed by 15.
                    context.getString(R.string.custom_period_month_on_day) +
                            startDate.get(Calendar.DAY_OF_MONTH)
                }
                StartWeekOfMonth -> {
                    // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so the else branch is
                    // reached only by Saturday.
                    val resId = when (startDate.get(Calendar.DAY_OF_WEEK)) {
                        Calendar.SUNDAY -> R.string.custom_period_monthly_first_sunday
                        Calendar.MONDAY -> R.string.custom_period_monthly_first_monday
                        Calendar.TUESDAY -> R.string.custom_period_monthly_first_tuesday
                        Calendar.WEDNESDAY -> R.string.custom_period_monthly_first_wednesday
                        Calendar.THURSDAY -> R.string.custom_period_monthly_first_thursday
                        Calendar.FRIDAY -> R.string.custom_period_monthly_first_friday
                        else -> R.string.custom_period_monthly_first_saturday
                    }
                    context.getString(resId)
                }
                WeekOfMonth -> {
                    val resId: Int
                    // DAY_OF_WEEK_IN_MONTH counts the weekday's occurrence in the month (days 1-7
                    // give 1, 8-14 give 2, ...). Only 2, 3 and 4 have their own strings.
                    if (startDate.get(Calendar.DAY_OF_WEEK_IN_MONTH) == 2) {
                        // Same weekday mapping as the first-week branch but with the
                        // second-occurrence strings; e.g. Tuesday the 10th has occurrence 2 and
                        // lands here.
                        resId = when (startDate.get(Calendar.DAY_OF_WEEK)) {
                            Calendar.SUNDAY -> R.string.custom_period_monthly_second_sunday
                            Calendar.MONDAY -> R.string.custom_period_monthly_second_monday
                            Calendar.TUESDAY -> R.string.custom_period_monthly_second_tuesday
                            Calendar.WEDNESDAY -> R.string.custom_period_monthly_second_wednesday
                            Calendar.THURSDAY -> R.string.custom_period_monthly_second_thursday
                            Calendar.FRIDAY -> R.string.custom_period_monthly_second_friday
                            else -> R.string.custom_period_monthly_second_saturday
                        }
                    } else if (startDate.get(Calendar.DAY_OF_WEEK_IN_MONTH) == 3) {
                        // Occurrence 3 covers days 15 to 21.
                        resId = when (startDate.get(Calendar.DAY_OF_WEEK)) {
                            Calendar.SUNDAY -> R.string.custom_period_monthly_third_sunday
                            Calendar.MONDAY -> R.string.custom_period_monthly_third_monday
                            Calendar.TUESDAY -> R.string.custom_period_monthly_third_tuesday
                            Calendar.WEDNESDAY -> R.string.custom_period_monthly_third_wednesday
                            Calendar.THURSDAY -> R.string.custom_period_monthly_third_thursday
                            Calendar.FRIDAY -> R.string.custom_period_monthly_third_friday
                            else -> R.string.custom_period_monthly_third_saturday
                        }
                    } else if (startDate.get(Calendar.DAY_OF_WEEK_IN_MONTH) == 4) {
                        // Occurrence 4 covers days 22 to 28.
                        resId = when (startDate.get(Calendar.DAY_OF_WEEK)) {
                            Calendar.SUNDAY -> R.string.custom_period_monthly_fourth_sunday
                            Calendar.MONDAY -> R.string.custom_period_monthly_fourth_monday
                            Calendar.TUESDAY -> R.string.custom_period_monthly_fourth_tuesday
                            Calendar.WEDNESDAY -> R.string.custom_period_monthly_fourth_wednesday
                            Calendar.THURSDAY -> R.string.custom_period_monthly_fourth_thursday
                            Calendar.FRIDAY -> R.string.custom_period_monthly_fourth_friday
                            else -> R.string.custom_period_monthly_fourth_saturday
                        }
                    } else {
                        // Every occurrence count other than 2, 3 or 4 ends up here, e.g. a Friday
                        // on the 29th (occurrence 5) gives the fifth-Friday string.
                        resId = when (startDate.get(Calendar.DAY_OF_WEEK)) {
                            Calendar.SUNDAY -> R.string.custom_period_monthly_fifth_sunday
                            Calendar.MONDAY -> R.string.custom_period_monthly_fifth_monday
                            Calendar.TUESDAY -> R.string.custom_period_monthly_fifth_tuesday
                            Calendar.WEDNESDAY -> R.string.custom_period_monthly_fifth_wednesday
                            Calendar.THURSDAY -> R.string.custom_period_monthly_fifth_thursday
                            Calendar.FRIDAY -> R.string.custom_period_monthly_fifth_friday
                            else -> R.string.custom_period_monthly_fifth_saturday
                        }
                    }

                    // resId is always assigned before this point because the if chain ends in an
                    // unconditional else.
                    context.getString(resId)
                }
                EndWeekOfMonth -> {
                    // The last-weekday string is chosen from the weekday alone; the occurrence
                    // number is not checked.
                    val resId = when (startDate.get(Calendar.DAY_OF_WEEK)) {
                        Calendar.SUNDAY -> R.string.custom_period_monthly_last_sunday
                        Calendar.MONDAY -> R.string.custom_period_monthly_last_monday
                        Calendar.TUESDAY -> R.string.custom_period_monthly_last_tuesday
                        Calendar.WEDNESDAY -> R.string.custom_period_monthly_last_wednesday
                        Calendar.THURSDAY -> R.string.custom_period_monthly_last_thursday
                        Calendar.FRIDAY -> R.string.custom_period_monthly_last_friday
                        else -> R.string.custom_period_monthly_last_saturday
                    }
                    context.getString(resId)
                }
                else -> context.getString(R.string.custom_period_last_day_of_month)
            }
        }

        /**
         * Returns the type's index in data, or -1 when data does not contain it, e.g.
         * LastDayOfMonth looked up in betweenWeekOfMonth() gives -1.
         */
        fun spinnerPositionOf(type: ReminderPeriodMonthType, data: Array<ReminderPeriodMonthType>): Int {
            return data.indexOf(type)
        }
    }

}
