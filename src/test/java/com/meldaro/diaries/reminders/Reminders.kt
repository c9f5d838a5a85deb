/*
 * Shared helpers for the reminder and alarm tests. seed writes the time, the regime and the
 * reminder, then lays out the events, so the tests start from the state the editor leaves. at
 * builds whole-minute dates relative to today, events reads a reminder's events back in order, and
 * settle runs the main looper for a while. The alarm lookups find the pending alarm by the action
 * of its saved intent.
 */
package com.meldaro.diaries.reminders

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.os.Looper
import com.meldaro.diaries.Store
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Event
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.RegimeController
import com.meldaro.diaries.entities.Reminder
import com.meldaro.diaries.entities.ReminderTime
import com.meldaro.diaries.entities.enums.DaysCountType
import com.meldaro.diaries.entities.enums.Period
import com.meldaro.diaries.entities.enums.ReminderRegime
import com.meldaro.diaries.logic.schedule.ReminderScheduler
import com.meldaro.diaries.ui.activities.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.time.Duration
import java.util.Calendar
import java.util.Date

/** Shared steps of the reminder and alarm tests: dates, stored reminders, the launch and the alarm set. */
object Reminders {

    /**
     * A getter, so every use reads the current test's application.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The given day (0 = today) at hour:minute. */
    fun at(days: Int, hour: Int, minute: Int = 0): Date = Calendar.getInstance().apply {
        // Adding to DATE rolls over month and year ends.
        add(Calendar.DATE, days)
        set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.time

    /** Stores a reminder and lays out its events as the reminder editor's save does. */
    fun seed(text: String, regime: ReminderRegime, start: Date, period: Period = Period.Once, times: List<Date> = emptyList(),
             daysCount: Int = 3, daysCountType: DaysCountType = DaysCountType.Days, daysOfWeek: Int = 0,
             daysPeriod: Int = 1, daysPeriodType: DaysCountType = DaysCountType.Days, autoProlong: Boolean = false,
             profile: Profile = HelperFactory.getHelper().getProfiles()[0], showAlarm: Boolean = true): Reminder {
        val helper = HelperFactory.getHelper()
        val time = ReminderTime(period)
        // With no times given, the period's default times stay, such as noon for OnlyOnce.
        if (times.isNotEmpty()) time.updateFromList(times)
        val controller = RegimeController(regime, daysCount, daysCountType, daysOfWeek, daysPeriod, daysPeriodType, time)
        val reminder = Reminder(profile = profile, text = text, startDate = start,
                regimeController = controller, autoProlong = autoProlong, showAlarm = showAlarm)
        // The end date is worked out from the start and the regime before anything is stored.
        reminder.completeDate = reminder.calculateEndDate()
        // The time and the regime are stored before the reminder that refers to them.
        helper.create(time, ReminderTime::class.java)
        helper.create(controller, RegimeController::class.java)
        helper.create(reminder, Reminder::class.java)
        ReminderScheduler(reminder).createEvents(true)
        return reminder
    }

    /**
     * Filters every stored event by reminder id; events with no reminder are left out. The result
     * is sorted by schedule.
     */
    fun events(reminder: Reminder): List<Event> =
            HelperFactory.getHelper().getAll(Event::class.java).filter { it.reminder?.id == reminder.id }.sortedBy { it.schedule }

    /**
     * The tutorial is marked as shown first, so the launch goes straight to the main screen.
     */
    fun launchMain(): MainActivity {
        AppPreferences.setTutorialShown(app)
        Store.install()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        settle()
        return main
    }

    fun settle() {
        // Ten rounds of 10 ms real sleep and 100 ms of looper time, about one second of looper
        // time in all; the sleeps give work on other threads time to post back to the main looper.
        repeat(10) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
    }

    /** The pending alarm for due events (the summary alarm is another). */
    fun eventAlarm(): ShadowAlarmManager.ScheduledAlarm? = alarm("com.meldaro.diaries.housekeeping.SCHEDULE_EVENT")

    fun summaryAlarm(): ShadowAlarmManager.ScheduledAlarm? = alarm("com.meldaro.diaries.housekeeping.SCHEDULE_SUMMARY")

    /**
     * The first scheduled alarm whose pending intent carries the given action, or null when none
     * does.
     */
    private fun alarm(action: String): ShadowAlarmManager.ScheduledAlarm? {
        val manager = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        return shadowOf(manager).scheduledAlarms.firstOrNull { shadowOf(it.operation).savedIntent.action == action }
    }
}
