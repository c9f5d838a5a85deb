/*
 * Robolectric tests of the scheduling rules: the events each regime and period lays out, how a
 * cycle ends and prolongs, the default times of periods, naming of monthly weekdays, marking
 * passed events and finished reminders, and which events the next alarm carries. Reminders.seed
 * stores each reminder and lays out its events the way the editor does; schedules reads them back
 * sorted by time. Dates come from Reminders.at, relative to today at whole hours. Some tests then
 * run AlarmScheduler and read the resulting alarm from the shadow alarm manager.
 */
package com.meldaro.diaries.reminders

import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Event
import com.meldaro.diaries.entities.Reminder
import com.meldaro.diaries.entities.ReminderTime
import com.meldaro.diaries.entities.enums.DaysCountType
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.entities.enums.Period
import com.meldaro.diaries.entities.enums.ReminderPeriodMonthType
import com.meldaro.diaries.entities.enums.ReminderRegime
import com.meldaro.diaries.entities.enums.ReminderStatus
import com.meldaro.diaries.logic.schedule.AlarmScheduler
import com.meldaro.diaries.reminders.Reminders.app
import com.meldaro.diaries.reminders.Reminders.at
import com.meldaro.diaries.reminders.Reminders.settle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.util.Calendar
import java.util.Date
import java.util.concurrent.Executor

/** The rules the reminder jobs rest on: the events each regime and period lays out, marking, the next alarm. */
@RunWith(RobolectricTestRunner::class)
class ReminderRulesTest {

    /**
     * Event times in ascending order, because Reminders.events sorts by schedule.
     */
    private fun schedules(reminder: Reminder) = Reminders.events(reminder).map { it.schedule }

    @Test
    fun eachRegimeAndPeriodLaysOutItsDaysAndTimes() {
        // A Monday at least two days ahead, so that every event lies in the future.
        var monday = 2
        // Steps forward from two days until the day is a Monday, so the offset lies between 2 and
        // 8.
        while (Calendar.getInstance().apply { add(Calendar.DATE, monday) }.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) monday++
        fun day(offset: Int, hour: Int) = at(monday + offset, hour)

        // A once reminder keeps the full date and time given, here three days past the start at 7.
        val once = Reminders.seed("Once", ReminderRegime.Once, day(0, 0), times = listOf(day(3, 7)))
        assertEquals(listOf(day(3, 7)), schedules(once))
        val weekdays = Reminders.seed("Mon Wed Fri", ReminderRegime.CertainDays, day(0, 0), times = listOf(day(0, 8)),
                daysCount = 2, daysCountType = DaysCountType.Weeks, daysOfWeek = 135)
        // Six events over two weeks, all at the given time's hour of 8: offsets 0, 2 and 4, then
        // 7, 9 and 11.
        assertEquals(listOf(0, 2, 4, 7, 9, 11).map { day(it, 8) }, schedules(weekdays))
        // Ten days stepped by three give days 0, 3, 6 and 9; day 12 lies past the end. Twice gives
        // each day noon and 18:00.
        val everyThirdDay = Reminders.seed("Every third day", ReminderRegime.Period, day(0, 0), period = Period.Twice,
                daysCount = 10, daysPeriod = 3)
        assertEquals(listOf(0, 3, 6, 9).flatMap { listOf(day(it, 12), day(it, 18)) }, schedules(everyThirdDay))
        val everyFourHours = Reminders.seed("Every four hours", ReminderRegime.EveryDay, day(0, 0), period = Period.EveryFourHours,
                times = listOf(day(0, 8), day(0, 20)), daysCount = 1)
        // Every four hours from 8 to 20 gives 8, 12, 16 and 20.
        assertEquals(listOf(8, 12, 16, 20).map { day(0, it) }, schedules(everyFourHours))
        val thrice = Reminders.seed("Thrice", ReminderRegime.EveryDay, day(0, 0), period = Period.Thrice, daysCount = 1)
        // Thrice with no times given falls back to 8, 15 and 22.
        assertEquals(listOf(8, 15, 22).map { day(0, it) }, schedules(thrice))
    }

    @Test
    fun aCycleStepsByItsLengthEndsAndProlongsOnItsCycleDaysOnly() {
        // AsyncTasks run at once on the calling thread, so reschedule's work is done before the
        // assertions.
        ShadowPausedAsyncTask.overrideExecutor(Executor { it.run() })
        // Started seven days ago with a three-day step, so all laid-out days are in the past.
        val cycle = Reminders.seed("Descale the kettle", ReminderRegime.Cycle, at(-7, 0), times = listOf(at(0, 9)),
                daysPeriod = 3, autoProlong = true)
        assertEquals(listOf(at(-7, 9), at(-4, 9), at(-1, 9)), schedules(cycle))
        assertEquals(listOf(EventStatus.Missed), Reminders.events(cycle).map { it.status }.distinct())
        // The cycle steps past today: -7, -4, -1, +2; the end is the day before the next cycle day.
        assertEquals(at(1, 0), cycle.completeDate)
        assertEquals(2, cycle.autoProlongCount)

        AlarmScheduler().reschedule(app)
        settle()
        // Rescheduling adds the next cycle day, +2. The following one would be +5, so the end
        // moves to the start of day +4.
        assertEquals(listOf(at(-7, 9), at(-4, 9), at(-1, 9), at(2, 9)), schedules(cycle))
        assertEquals(at(4, 0), HelperFactory.getHelper().get(Reminder::class.java, cycle.id)!!.completeDate)

        val single = Reminders.seed("Oil the hinges", ReminderRegime.Cycle, at(1, 0), times = listOf(at(0, 10)), daysPeriod = 2)
        // The event takes its date from the start, day 1, and its hour from the time given, 10.
        assertEquals(listOf(at(1, 10)), schedules(single))
        // The next cycle day would be +3, so the end is the start of day +2.
        assertEquals(at(2, 0), single.completeDate)
    }

    @Test
    fun aReminderTimeKeepsTheTimesGivenAndLaysOutTheOnlyOncePeriod() {
        assertEquals(listOf(at(0, 7), at(0, 19)), ReminderTime(Period.Twice, at(0, 7), at(0, 19)).getDates())
        val onlyOnce = Reminders.seed("Sweep the chimney", ReminderRegime.EveryDay, at(1, 0), period = Period.OnlyOnce, daysCount = 1)
        // OnlyOnce with no times falls back to noon.
        assertEquals(listOf(at(1, 12)), schedules(onlyOnce))
    }

    @Test
    fun aMonthlyWeekdayIsNamedByItsOccurrenceInTheMonth() {
        // June 2024 begins on a Saturday: the 9th is its second Sunday, the 10th its second Monday.
        fun title(day: Int) = ReminderPeriodMonthType.title(ReminderPeriodMonthType.WeekOfMonth, app,
                Calendar.getInstance().apply { set(2024, Calendar.JUNE, day) })
        assertEquals("Monthly on the second Sunday", title(9))
        assertEquals("Monthly on the second Monday", title(10))
    }

    @Test
    fun passedPendingEventsBecomeMissedAndRemindersWithNothingLeftComplete() {
        val helper = HelperFactory.getHelper()
        val home = helper.getProfiles()[0]
        val deferred = Event(profile = home, schedule = at(-1, 9), status = EventStatus.Deferred)
        val done = Event(profile = home, schedule = at(-1, 10), status = EventStatus.Completed, completed = at(-1, 10))
        helper.create(listOf(deferred, done), Event::class.java)
        // A past deferred event counts as pending and becomes missed; a completed one keeps its
        // status.
        helper.markPassedEventsAsMissed()
        assertEquals(EventStatus.Missed, helper.get(Event::class.java, deferred.id)!!.status)
        assertEquals(EventStatus.Completed, helper.get(Event::class.java, done.id)!!.status)

        // Still running, but every event is done.
        val allDone = Reminders.seed("Paint the fence", ReminderRegime.EveryDay, at(1, 0), times = listOf(at(0, 9)))
        // Each event is marked done and stored, so nothing is left pending while the reminder's
        // days still run.
        Reminders.events(allDone).forEach { it.isEventCompleted = true; helper.update(it, Event::class.java) }
        // Its days ran out three days ago, but with autoProlong it must stay active.
        val renewing = Reminders.seed("Air the rooms", ReminderRegime.EveryDay, at(-5, 0), times = listOf(at(0, 9)),
                daysCount = 2, autoProlong = true)
        helper.markCompletedReminders()
        assertEquals(ReminderStatus.Completed, helper.get(Reminder::class.java, allDone.id)!!.status)
        assertEquals(ReminderStatus.Active, helper.get(Reminder::class.java, renewing.id)!!.status)
    }

    @Test
    fun theNextAlarmIsTheEarliestPendingTimeAndCarriesAllItsEvents() {
        val helper = HelperFactory.getHelper()
        val home = helper.getProfiles()[0]
        fun inHours(hours: Int): Date = Calendar.getInstance().apply {
            // Seconds and milliseconds are cleared, so each time equals the alarm trigger time
            // exactly.
            add(Calendar.HOUR_OF_DAY, hours); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.time
        // Taken once: a minute turning over while the test runs would move a later inHours.
        val (hour1, hour2, hour3, hour4) = listOf(1, 2, 3, 4).map { inHours(it) }
        // Completed at hour 1, so it is skipped; the deferred one at hour 2 is the earliest
        // pending.
        val done = Event(profile = home, schedule = hour1, status = EventStatus.Completed)
        val deferred = Event(profile = home, schedule = hour2, status = EventStatus.Deferred)
        val first = Event(profile = home, schedule = hour3)
        val second = Event(profile = home, schedule = hour3)
        helper.create(listOf(done, deferred, first, second, Event(profile = home, schedule = hour4)), Event::class.java)

        AlarmScheduler().scheduleNext(app, false)
        var alarm = Reminders.eventAlarm()!!
        // A deferred event still counts as pending, so the alarm goes off at hour 2 and carries
        // its id alone.
        assertEquals(hour2.time, alarm.triggerAtTime)
        assertEquals("${deferred.id}", shadowOf(alarm.operation).savedIntent.getStringExtra("com.meldaro.diaries.events_ids_array"))

        // Once missed, the event is no longer pending, so the next alarm moves to hour 3.
        deferred.status = EventStatus.Missed
        helper.update(deferred, Event::class.java)
        AlarmScheduler().scheduleNext(app, false)
        alarm = Reminders.eventAlarm()!!
        assertEquals(hour3.time, alarm.triggerAtTime)
        // Both events due at hour 3 are carried, their ids joined by commas in creation order.
        assertEquals("${first.id},${second.id}", shadowOf(alarm.operation).savedIntent.getStringExtra("com.meldaro.diaries.events_ids_array"))
    }
}
