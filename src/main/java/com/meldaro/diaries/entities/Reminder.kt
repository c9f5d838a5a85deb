/*
 * Stores a reminder through ORMLite and works out which days it covers from its regime settings.
 * addRemindersDays is the one step function: calculateEndDate, hasVirtualMedicationsInDay and
 * prolong all advance a Calendar with it, so changing a regime's step changes all three.
 * calculateEndDate and prolong raise autoProlongCount as they extend the span. checkIsCompleted
 * and prolong write the entity back through the helper.
 */
package com.meldaro.diaries.entities

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.meldaro.diaries.badge.DateHelper
import com.meldaro.diaries.badge.DiaryUtils
import com.meldaro.diaries.badge.StringChecks
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.enums.ReminderRegime
import com.meldaro.diaries.entities.enums.ReminderStatus
import com.meldaro.diaries.logic.schedule.ReminderScheduler
import java.util.Calendar
import java.util.Date

data class Reminder(

        @field:DatabaseField(columnName = "category_id", defaultValue = "-1", foreign = true, foreignAutoRefresh = true)
        var category: Category? = null,

        @field:DatabaseField(columnName = "profile_id", defaultValue = "-1", foreign = true, foreignAutoRefresh = true)
        var profile: Profile? = null,

        @DatabaseField
        var text: String? = null,

        @DatabaseField(columnName = "start_date", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
        var startDate: Date? = null,

        @DatabaseField(columnName = "complete_date", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
        var completeDate: Date? = null,

        @DatabaseField(columnName = "regime_controller_id", defaultValue = "-1", foreign = true, foreignAutoRefresh = true)
        var regimeController: RegimeController = RegimeController(),

        @DatabaseField(columnName = "is_alarm")
        var isAlarm: Boolean = true,

        @DatabaseField(columnName = "auto_prolong")
        var autoProlong: Boolean = true,

        @DatabaseField(columnName = "show_alarm")
        var showAlarm: Boolean = true,

        /**
         * The value means how many times the reminder prolonged itself
         */
        @DatabaseField(columnName = "auto_prolong_count")
        var autoProlongCount: Int = 0,

        @DatabaseField(columnName = "status", dataType = DataType.ENUM_STRING, defaultValue = "Active")
        var status: ReminderStatus = ReminderStatus.Active,

        @DatabaseField
        var comment: String? = null,

        var isCopy: Boolean = false

) : Entity() {

    fun isCompleted(): Boolean = status == ReminderStatus.Completed

    fun getTitle(): String {
        // With category Health and text Pills the title is Health | Pills; with no category it is
        // just the text, and blank text leaves only the category name.
        val prefix = if (category != null) "${category?.name}" else ""
        return if (StringChecks.isNotBlank(text)) prefix + (if (prefix.isBlank()) text else " | $text") else prefix
    }

    /**
     * Returns calculated end date of the reminder.
     */
    fun calculateEndDate(): Date {
        val calendar = Calendar.getInstance()
        calendar.time = startDate

        if (autoProlong) {
            addRemindersDays(calendar)

            // Each step after the first is counted in autoProlongCount, so this call changes the
            // entity even though it only returns a date.
            while (calendar.before(Calendar.getInstance())) {
                autoProlongCount++
                addRemindersDays(calendar)
            }
        } else
            addRemindersDays(calendar)

        // The step lands on the day after the span, so one day is taken off: if a step adds seven
        // days, a start of Jan 1 ends on Jan 7.
        calendar.add(Calendar.DATE, -1)

        return calendar.time
    }

    fun addRemindersDays(calendar: Calendar) {
        // Any regime not listed throws, so callers fail instead of looping without moving.
        when (regimeController.regime) {
            ReminderRegime.Once,
            ReminderRegime.EveryDay,
            ReminderRegime.CertainDays,
            ReminderRegime.Period -> DiaryUtils.addDaysCount(calendar, regimeController.daysCountType, regimeController.daysCount)

            // One cycle step (at least one unit), as ReminderScheduler steps the cycle's events.
            ReminderRegime.Cycle -> DiaryUtils.addDaysCount(calendar, regimeController.daysPeriodType, Math.max(1, regimeController.daysPeriod))

            else -> throw IllegalStateException("MedicationRegime is not supported: " + regimeController.regime)
        }
    }

    fun checkIsCompleted() {
        val currentDate = Calendar.getInstance()
        DateHelper.startOfDay(currentDate)

        // True keeps the reminder Active: auto-prolonged reminders stay Active, and others only
        // while completeDate's day has not passed and active events remain.
        val completedEvent = isEventAutoProlongedAndNotCompleted(currentDate)

        if (completedEvent) {
            if (status != ReminderStatus.Active) {
                status = ReminderStatus.Active
                HelperFactory.getHelper().update(this, Reminder::class.java)
            }
        } else {
            if (status != ReminderStatus.Completed) {
                status = ReminderStatus.Completed
                HelperFactory.getHelper().update(this, Reminder::class.java)
            }
        }
    }

    // completeDate is read only when autoProlong is false and must then be non-null; the event
    // count is queried only if that date has not passed.
    private fun isEventAutoProlongedAndNotCompleted(currentDate: Calendar): Boolean =
            autoProlong || !(DateHelper.endOfDay(completeDate!!).before(currentDate) ||
                    HelperFactory.getHelper().getActiveEventsCountForReminder(id) == 0L)

    fun hasVirtualMedicationsInDay(day: Calendar): Boolean {
        // Day should be at the start of a day, since Period and Cycle compare exact milliseconds.
        val end = DateHelper.endOfDay(completeDate!!)
        if (!autoProlong || !end.before(day))
            return false

        val c1 = Calendar.getInstance()

        // end moves by whole regime steps until it reaches day; c1 keeps the start of the day
        // after the previous end, the first day of the step covering day.
        while (end.before(day)) {
            c1.time = end.time
            c1.add(Calendar.DATE, 1)
            DateHelper.startOfDay(c1)

            addRemindersDays(end)
        }

        when (regimeController.regime) {
            ReminderRegime.EveryDay -> return true
            ReminderRegime.CertainDays -> return regimeController.daysOfWeek.toString().contains(DateHelper.getDayOfWeekIndex(day).toString())
            // A Cycle period is one cycle step, so only its first day has events.
            ReminderRegime.Period, ReminderRegime.Cycle -> {
                // True only on an exact hit; false once c1 passes day.
                while (!c1.after(day)) {
                    if (day.timeInMillis == c1.timeInMillis)
                        return true
                    DiaryUtils.addDaysCount(c1, regimeController.daysPeriodType, regimeController.daysPeriod)
                }
                return false
            }

            else -> throw IllegalArgumentException("Unsupported medication regime: " + regimeController.regime)
        }
    }

    fun prolong() {
        val today = Calendar.getInstance()

        // endDate starts at the end of the day after completeDate and newStartDate at its start,
        // so new events follow the old span directly.
        val endDate = DateHelper.endOfDay(completeDate!!)
        endDate.add(Calendar.DATE, 1)

        val newStartDate = Calendar.getInstance().apply { time = endDate.time }.apply { DateHelper.startOfDay(this) }

        // At least one step is added, then more until endDate reaches today. E.g. completeDate Mar
        // 10, seven-day steps, today Mar 12: endDate moves from Mar 11 to Mar 18.
        do {
            addRemindersDays(endDate)
            autoProlongCount++
        } while (endDate.before(today))

        // Back to the span's last day, Mar 17 in the example; events for Mar 11 to Mar 17 are
        // created before completeDate moves there and is saved.
        endDate.add(Calendar.DATE, -1)

        val scheduler = ReminderScheduler(this)
        scheduler.createEventsBetween(newStartDate.time, endDate.time)

        completeDate = DateHelper.startOfDay(endDate).time
        HelperFactory.getHelper().update(this, Reminder::class.java)
    }
}
