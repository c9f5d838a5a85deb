/*
 * Turns one Reminder's regime into Event rows and stores them through the database helper.
 * createEvents picks the days by regime: Once gives one event at its set date-time, EveryDay,
 * CertainDays and Period walk from the start date in collectEventsForDays, and Cycle steps in
 * collectCycleEvents. Each picked day gets one event per reminder time through addEventsForDay.
 * Events already past are marked Missed before saving. createEventsBetween fills a date range,
 * only on days that hasVirtualMedicationsInDay reports.
 */
package com.meldaro.diaries.logic.schedule

import android.text.TextUtils
import com.meldaro.diaries.badge.DateHelper
import com.meldaro.diaries.badge.Logger
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Event
import com.meldaro.diaries.entities.Reminder
import com.meldaro.diaries.entities.enums.DaysCountType
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.entities.enums.ReminderRegime
import java.util.Calendar
import java.util.Date

class ReminderScheduler(private val reminder: Reminder) {

    /**
     * Built fresh from startDate on every read, so callers may move the returned calendar freely;
     * a null startDate throws.
     */
    private val startCalendar: Calendar
        get() {
            val start = DateHelper.toCalendar(reminder.startDate!!)
            return DateHelper.startOfDay(start)
        }

    fun createEvents(includePast: Boolean) {
        val events = ArrayList<Event>()
        val calendar = startCalendar

        when (reminder.regimeController.regime) {
            ReminderRegime.Once -> {
                val date = reminder.regimeController.reminderTime.time1!!
                events.add(createEvent(DateHelper.toCalendar(date)))
            }
            // The string "1234567" holds every day index, so no weekday is skipped; weekDays is
            // matched by contains against getDayOfWeekIndex.
            ReminderRegime.EveryDay -> events.addAll(collectEventsForDays(includePast,
                    "1234567", reminder.regimeController.daysCount,
                    reminder.regimeController.daysCountType, 1, DaysCountType.Days))
            ReminderRegime.CertainDays -> events.addAll(collectEventsForDays(includePast,
                    reminder.regimeController.daysOfWeek.toString(),
                    reminder.regimeController.daysCount,
                    reminder.regimeController.daysCountType, 1, DaysCountType.Days))
            ReminderRegime.Period -> events.addAll(collectEventsForDays(includePast,
                    "1234567", reminder.regimeController.daysCount,
                    reminder.regimeController.daysCountType,
                    reminder.regimeController.daysPeriod,
                    reminder.regimeController.daysPeriodType))
            ReminderRegime.Cycle -> events.addAll(collectCycleEvents(includePast, calendar))
        }

        val now = DateHelper.startOfDay(Calendar.getInstance())
        val current = Calendar.getInstance()
        // The filter keeps the same Event objects, so marking them Missed below changes the ones
        // in events that are saved.
        val missedEvents = events.filterTo(ArrayList<Event>()) { current.time.after(it.schedule) }
        // An edited reminder keeps its history: today's passed times already have their events.
        if (!includePast) events.removeAll(missedEvents.filter { !it.schedule!!.before(now.time) })

        for (missedEvent in missedEvents) {
            missedEvent.status = EventStatus.Missed
        }

        val startMillis = System.currentTimeMillis()
        HelperFactory.getHelper().createEvents(reminder, events)
        Logger.logDebug("Events created in: " + (System.currentTimeMillis() - startMillis))
    }

    private fun collectCycleEvents(includePast: Boolean, calendar: Calendar): List<Event> {
        val events = ArrayList<Event>()

        val now = Calendar.getInstance()
        // A start that is still ahead gets its single day only; otherwise steps run until the
        // calendar reaches now. Start day 1, period 3 Days, now day 7 at 10:00 visits days 1, 4
        // and 7, and without includePast only day 7 keeps events.
        if (calendar.after(now)) {
            addCycleEvent(includePast, calendar, events)
        } else {
            while (calendar.before(now)) {
                addCycleEvent(includePast, calendar, events)
            }
        }
        return events
    }

    private fun shiftDate(calendar: Calendar, daysCount: Int, type: DaysCountType?): Calendar {
        val time = calendar.time
        val result = DateHelper.toCalendar(time)
        // A null type returns an unchanged copy; the input calendar is never moved.
        when (type ?: return result) {
            DaysCountType.Days -> result.add(Calendar.DATE, daysCount)
            DaysCountType.Weeks -> result.add(Calendar.WEEK_OF_YEAR, daysCount)
            // Month steps follow Calendar rolling, so the 31st plus one month lands on the shorter
            // month's last day.
            DaysCountType.Months -> result.add(Calendar.MONTH, daysCount)
        }
        return result
    }

    private fun collectEventsForDays(includePast: Boolean, weekDays: String, daysCount: Int,
                                     countType: DaysCountType?, daysPeriod: Int,
                                     periodType: DaysCountType?): List<Event> {
        val events = ArrayList<Event>()

        if (TextUtils.isEmpty(weekDays)) {
            return events
        }

        val calendar = startCalendar
        // The finish is exclusive. Start Mon 00:00 with daysCount 3 Days gives Thu 00:00, so Mon,
        // Tue and Wed are visited. A null countType yields no days. A renewing reminder whose end
        // date lies spans later (past today) gets its events through that end date, each span
        // stepped from its own first day as a renewal steps it.
        var spanFinish = shiftDate(calendar, daysCount, countType)
        // This is the day after completeDate, at midnight, so the end date itself is still walked.
        val dayAfterEnd = reminder.completeDate?.let { DateHelper.startOfDay(DateHelper.toCalendar(it)).apply { add(Calendar.DATE, 1) } }
        val finishCalendar = if (dayAfterEnd != null && dayAfterEnd.after(spanFinish)) dayAfterEnd else spanFinish

        while (calendar.before(finishCalendar)) {
            // Reaching the span's end snaps to it and opens the next span. With daysCount 3 Days,
            // period 2 Days, a Monday start and a later end date, the walk goes Mon, Wed, then Fri
            // is past Thu so Thu, Sat, then Mon is past Sun so Sun.
            if (!calendar.before(spanFinish)) {
                calendar.time = spanFinish.time
                spanFinish = shiftDate(spanFinish, daysCount, countType)
            }
            val dayOfWeek = DateHelper.getDayOfWeekIndex(calendar)
            val index = dayOfWeek.toString()
            if (weekDays.contains(index)) {
                addEventsForDay(includePast, events, calendar)
            }
            // For EveryDay and CertainDays the step is one day.
            val shifted = shiftDate(calendar, daysPeriod, periodType)
            calendar.time = shifted.time
        }
        return events
    }

    /**
     * Works on a copy so dayParam is not moved; only hour and minute come from each reminder time,
     * while the date and smaller fields come from dayParam.
     */
    fun addEventsForDay(includePast: Boolean, medications: MutableList<Event>, dayParam: Calendar) {
        val current = DateHelper.startOfDay(Calendar.getInstance())
        val currentDay = Calendar.getInstance()
        currentDay.time = dayParam.time

        // Compared with midnight today, so days before today are skipped without includePast while
        // today is kept, past times included.
        if (!includePast && currentDay.before(current)) {
            return
        }

        val reminderTime = reminder.regimeController.reminderTime
        val reminderCalendar = Calendar.getInstance()
        for (dayTime in reminderTime.getDates()) {
            reminderCalendar.time = dayTime
            currentDay.set(Calendar.HOUR_OF_DAY, reminderCalendar.get(Calendar.HOUR_OF_DAY))
            currentDay.set(Calendar.MINUTE, reminderCalendar.get(Calendar.MINUTE))
            // Reusing currentDay is fine because createEvent stores calendar.time, a new Date on
            // each call.
            medications.add(createEvent(currentDay))
        }
    }

    /**
     * New events copy the reminder's category, alarm flag, text and profile and start as
     * Scheduled.
     */
    private fun createEvent(calendar: Calendar): Event {
        val event = Event()
        event.reminder = reminder
        event.category = reminder.category
        event.showAlarm = reminder.showAlarm
        event.text = reminder.text
        event.profile = reminder.profile
        event.schedule = calendar.time
        event.status = EventStatus.Scheduled
        return event
    }

    /**
     * Adds the events of the cycle day and moves the calendar on by one cycle step (daysPeriod
     * units of daysPeriodType, at least one unit), so collectCycleEvents always ends.
     */
    private fun addCycleEvent(includePast: Boolean, calendar: Calendar, events: MutableList<Event>) {
        addEventsForDay(includePast, events, calendar)
        val shifted = shiftDate(calendar, Math.max(1, reminder.regimeController.daysPeriod),
                reminder.regimeController.daysPeriodType)
        calendar.time = shifted.time
    }

    fun createEventsBetween(startDate: Date, endDate: Date) {
        val currentCalendar = Calendar.getInstance()
        currentCalendar.time = startDate
        DateHelper.startOfDay(currentCalendar)
        val finishCalendar = Calendar.getInstance()
        finishCalendar.time = endDate

        val events = ArrayList<Event>()
        // A day is visited when its midnight is before endDate, and includePast false below skips
        // days before today.
        while (currentCalendar.before(finishCalendar)) {
            if (reminder.hasVirtualMedicationsInDay(currentCalendar)) {
                // new medications appeared
                addEventsForDay(false, events, currentCalendar)
            }
            currentCalendar.add(Calendar.DATE, 1)
        }

        HelperFactory.getHelper().createEvents(reminder, events, false)
    }
}
