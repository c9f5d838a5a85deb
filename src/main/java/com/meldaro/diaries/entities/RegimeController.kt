/*
 * Stores how a reminder repeats: a regime stored by enum name, a count and a period, each paired
 * with a DaysCountType unit, and an int for days of the week. The reminder time is a foreign row
 * loaded automatically. Database-side defaults are EveryDay and Days, matching the Kotlin
 * defaults.
 */
package com.meldaro.diaries.entities

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.meldaro.diaries.entities.enums.DaysCountType
import com.meldaro.diaries.entities.enums.ReminderRegime

class RegimeController(
        @DatabaseField(dataType = DataType.ENUM_STRING, defaultValue = "EveryDay")
        var regime: ReminderRegime = ReminderRegime.EveryDay,

        @DatabaseField(columnName = "days_count")
        var daysCount: Int = 0,

        @DatabaseField(columnName = "days_count_type",
                dataType = DataType.ENUM_STRING,
                defaultValue = "Days")
        var daysCountType: DaysCountType = DaysCountType.Days,

        @DatabaseField(columnName = "days_of_week")
        var daysOfWeek: Int = 0,

        @DatabaseField(columnName = "days_period")
        var daysPeriod: Int = 0,

        @DatabaseField(columnName = "days_period_type",
                dataType = DataType.ENUM_STRING,
                defaultValue = "Days")
        var daysPeriodType: DaysCountType = DaysCountType.Days,

        @DatabaseField(columnName = "reminder_time_id",
                defaultValue = "-1",
                foreign = true,
                foreignAutoRefresh = true)
        var reminderTime: ReminderTime = ReminderTime()
) : Entity()
