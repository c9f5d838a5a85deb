/*
 * Drives the reminder alarm flow end to end. Each test seeds reminders and events through
 * Reminders or the database helper, and sets alarms with AlarmScheduler or NotificationScheduler.
 * It fires an alarm by sending its PendingIntent, optionally opens and drags the alarm screen, and
 * then reads back stored statuses, posted notifications and the next armed alarm. settle() follows
 * each step that starts asynchronous work, so later reads see its results. The application,
 * database helper and shadow notification manager are shared by every helper within a test.
 */
package com.meldaro.diaries.alarm

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.meldaro.diaries.R
import com.meldaro.diaries.Screen
import com.meldaro.diaries.Store
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Event
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.Reminder
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.entities.enums.ReminderRegime
import com.meldaro.diaries.entities.enums.ReminderStatus
import com.meldaro.diaries.logic.schedule.AlarmScheduler
import com.meldaro.diaries.logic.schedule.NotificationScheduler
import com.meldaro.diaries.reminders.Reminders
import com.meldaro.diaries.reminders.Reminders.app
import com.meldaro.diaries.reminders.Reminders.at
import com.meldaro.diaries.reminders.Reminders.settle
import com.meldaro.diaries.ui.activities.AlarmActivity
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.list.FilterFragment
import com.meldaro.diaries.ui.views.alarm.AlarmControlView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.util.Calendar
import java.util.Date
import java.util.concurrent.Executor

/**
 * Native graphics lets Screen.show draw real pixels. A single test switches to the legacy mode.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AlarmTest {

    /** Frames come only as the test's clock moves on, so the alarm screen's endless animations don't keep the looper busy. */
    @Before
    fun pauseFrames() {
        ShadowChoreographer.setPaused(true)
    }

    /**
     * A getter, so each use looks up the shadow of the current application's notification manager.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * Example: at 10:17:42.500, inHours(1) gives 11:17:00.000.
     */
    private fun inHours(hours: Int): Date = Calendar.getInstance().apply {
        add(Calendar.HOUR_OF_DAY, hours); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.time

    /** A stored single reminder with one event at [date]; the alarm is set as a save sets it. */
    private fun once(text: String, date: Date, showAlarm: Boolean = true): Event {
        val reminder = Reminders.seed(text, ReminderRegime.Once, date, times = listOf(date), showAlarm = showAlarm)
        AlarmScheduler().scheduleNext(app, false)
        // single() fails the test unless seeding made exactly one event.
        return Reminders.events(reminder).single()
    }

    /** The system firing the alarm: its PendingIntent is sent. */
    private fun fire(alarm: ShadowAlarmManager.ScheduledAlarm?) {
        // A missing alarm or PendingIntent fails here through the non-null assertions. settle()
        // then drains the work the broadcast started.
        alarm!!.operation!!.send()
        settle()
    }

    private fun alarmScreen(): AlarmActivity {
        // nextStartedActivity consumes one recorded start per call, and the component check proves
        // that the alarm started the alarm screen.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(AlarmActivity::class.java.name, intent.component!!.className)
        // setup() runs create, start and resume. settle() lets the screen's posted work run before
        // assertions.
        val screen = Robolectric.buildActivity(AlarmActivity::class.java, intent).setup().get()
        settle()
        return screen
    }

    /** Drags the bell onto one of the alarm screen's targets. */
    private fun drag(screen: AlarmActivity, target: Int) {
        val control = screen.findViewById<AlarmControlView>(R.id.alarm_control_view)
        val icon = control.findViewById<View>(R.id.alarm_action_icon)
        val to = control.findViewById<View>(target)
        // All three events share one timestamp, and only their positions change.
        val time = SystemClock.uptimeMillis()
        // left and top are relative to each view's parent, so these centres are in the control's
        // coordinates when the views sit directly inside it. Example: left 100 and width 40 give x
        // = 120.
        fun touch(action: Int, view: View) = control.dispatchTouchEvent(MotionEvent.obtain(time, time, action,
                view.left + view.width / 2f, view.top + view.height / 2f, 0))
        // Press on the bell, move onto the target, release there.
        touch(MotionEvent.ACTION_DOWN, icon)
        touch(MotionEvent.ACTION_MOVE, to)
        touch(MotionEvent.ACTION_UP, to)
        settle()
    }

    /**
     * Reads the row again by id, so status changes made by the app are seen rather than the stale
     * object's.
     */
    private fun status(event: Event) = HelperFactory.getHelper().get(Event::class.java, event.id)!!.status

    @Test
    fun theDueAlarmNotifiesOpensTheAlarmScreenAndADragCompletes() {
        val later = once("Feed the cat", at(1, 9))
        // now plus 3 seconds, milliseconds cleared. Seeded second, it is still the earlier event,
        // so it holds the armed alarm.
        val due = Calendar.getInstance().apply { set(Calendar.MILLISECOND, 0); add(Calendar.SECOND, 3) }.time
        val event = once("Take out the bins", due)
        val alarm = Reminders.eventAlarm()!!
        assertEquals(due.time, alarm.triggerAtTime)
        // Waits until 100 ms past due so the event counts as due when fired. maxOf keeps the sleep
        // from going negative.
        Thread.sleep(maxOf(0, due.time - System.currentTimeMillis() + 100))
        fire(alarm)

        // The event's notification is posted under the event id as an Int.
        val notification = notifications.getNotification(event.id.toInt())
        assertEquals(app.getString(R.string.channel_reminder), notification.channelId)
        assertEquals("Take out the bins", notification.extras.getString("android.title"))
        assertEquals(app.getString(R.string.event_action_complete), notification.actions[0].title)
        // Once the due event has fired, the alarm moves on to the later reminder.
        assertEquals(later.schedule!!.time, Reminders.eventAlarm()!!.triggerAtTime)

        val screen = alarmScreen()
        assertEquals("Take out the bins", screen.findViewById<TextView>(R.id.alarm_medicine).text.toString())
        // Dropping on complete both stores Completed and cancels that event's notification.
        drag(screen, R.id.alarm_action_complete)
        assertEquals(EventStatus.Completed, status(event))
        assertNull(notifications.getNotification(event.id.toInt()))
        val texts = Screen.show(screen, "alarm-completed")
        // The result screen shows the outcome and still lists the remaining reminder.
        assertTrue(texts.containsAll(listOf(app.getString(R.string.alarm_result_completed), "Feed the cat")))
    }

    /** The result's circular reveal, whose end closes the screen, runs only under the legacy renderer here. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    fun deferMovesEveryShownEventByTheSetLengthAndDismissOnlyCloses() {
        // The defer length is stored as a string of minutes.
        AppPreferences.putString(app, app.getString(R.string.prefs_key_defer_length), "30")
        val hour = inHours(1)
        val first = once("Water the plants", hour)
        val second = once("Feed the fish", hour)
        fire(Reminders.eventAlarm())
        val screen = alarmScreen()
        // Two events at the same time share one screen, titled with the count instead of a name.
        assertEquals(app.getString(R.string.general_multiple_events) + ": 2", screen.findViewById<TextView>(R.id.alarm_medicine).text.toString())
        drag(screen, R.id.alarm_action_defer)
        for (event in listOf(first, second)) {
            val stored = HelperFactory.getHelper().get(Event::class.java, event.id)!!
            assertEquals(EventStatus.Deferred, stored.status)
            // 30 minutes is 30 × 60000 = 1,800,000 ms added to each original time.
            assertEquals(event.schedule!!.time + 30 * 60000, stored.schedule!!.time)
            assertNull(notifications.getNotification(event.id.toInt()))
        }
        // Deferring closes the screen.
        assertTrue(screen.isFinishing)
        // Both deferred events land at the same time, so the next alarm is that time.
        assertEquals(first.schedule!!.time + 30 * 60000, Reminders.eventAlarm()!!.triggerAtTime)

        // Firing again reopens the screen for the deferred events. Dismiss closes it and leaves
        // the status Deferred.
        fire(Reminders.eventAlarm())
        val again = alarmScreen()
        drag(again, R.id.alarm_action_dismiss)
        assertTrue(again.isFinishing)
        assertEquals(EventStatus.Deferred, status(first))
    }

    @Test
    fun withSeveralEventsTakeAllCompletesThemAll() {
        val hour = inHours(1)
        val first = once("Water the plants", hour)
        val second = once("Feed the fish", hour)
        fire(Reminders.eventAlarm())
        val screen = alarmScreen()
        // With several events, the drag alone does not complete them: the first stays Scheduled
        // while the screen lists both.
        drag(screen, R.id.alarm_action_complete)
        assertEquals(EventStatus.Scheduled, status(first))
        assertTrue(Screen.show(screen, "alarm-several").containsAll(listOf("Water the plants", "Feed the fish")))
        screen.findViewById<View>(R.id.alarm_button_take_all).performClick()
        settle()
        assertEquals(listOf(EventStatus.Completed, EventStatus.Completed), listOf(status(first), status(second)))
        // With both events completed, no event alarm remains armed.
        assertNull(Reminders.eventAlarm())
    }

    @Test
    fun anAlarmScreenForAnEventNoLongerStoredCloses() {
        // The id is passed as a string, and no stored event has it. The screen finishes during
        // setup instead of showing anything.
        val intent = Intent(app, AlarmActivity::class.java).putExtra("com.meldaro.diaries.events_ids_array", "4242")
        val screen = Robolectric.buildActivity(AlarmActivity::class.java, intent).setup().get()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun theNotificationsCompleteActionCompletesTheEventAndSetsTheNextAlarm() {
        // It fires first at +1 hour, and with showAlarm false only its notification appears.
        val event = once("Take out the bins", inHours(1), showAlarm = false)
        val later = once("Feed the cat", inHours(3))
        fire(Reminders.eventAlarm())
        // This reminder asks for no alarm screen.
        assertNull(shadowOf(app).nextStartedActivity)
        // The notification's first action is complete. Sending it is the same as tapping it.
        notifications.getNotification(event.id.toInt()).actions[0].actionIntent.send()
        settle()
        assertEquals(EventStatus.Completed, status(event))
        assertNull(notifications.getNotification(event.id.toInt()))
        // Completing from the notification also re-arms the alarm for the later event.
        assertEquals(later.schedule!!.time, Reminders.eventAlarm()!!.triggerAtTime)
    }

    @Test
    fun afterABootPassedEventsAreMissedAndTheAlarmsAreSetAgain() {
        val helper = HelperFactory.getHelper()
        // Created directly through the helper, so no alarm was ever set for it.
        val passed = Event(profile = helper.getProfiles()[0], text = "Sweep the yard", schedule = at(-1, 9), status = EventStatus.Scheduled)
        helper.create(passed, Event::class.java)
        // Stored, but no alarm is set yet, as after a restart.
        val next = Reminders.events(Reminders.seed("Feed the cat", ReminderRegime.Once, at(1, 9), times = listOf(at(1, 9)))).single()
        assertNull(Reminders.eventAlarm())
        // The boot broadcast alone must mark the past event, re-arm the next event and set the
        // summary alarm.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        settle()
        assertEquals(EventStatus.Missed, status(passed))
        assertEquals(next.schedule!!.time, Reminders.eventAlarm()!!.triggerAtTime)
        assertNotNull(Reminders.summaryAlarm())
    }

    @Test
    fun theMorningAndEveningSummariesListTodaysEventsAndOpenThatDaysHistory() {
        val helper = HelperFactory.getHelper()
        val home = helper.getProfiles()[0]
        // The last millisecond of today is used, so the event is still upcoming whenever the test
        // runs.
        val endOfToday = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 59); set(Calendar.SECOND, 59); set(Calendar.MILLISECOND, 999) }.time
        helper.create(Event(profile = home, text = "Clean the gutters", schedule = endOfToday), Event::class.java)
        helper.create(Event(profile = home, text = "Water the plants", schedule = at(0, 0)), Event::class.java)
        // Only the morning summary is on, and it is due in an hour.
        AppPreferences.setMorningSummaryTime(app, inHours(1))
        AppPreferences.setEveningSummaryTime(app, null)
        NotificationScheduler().scheduleSummary(app)
        fire(Reminders.summaryAlarm())
        // Both summaries are read under this one fixed id, so the evening post replaces the
        // morning one.
        val morning = notifications.getNotification(2147483645)
        assertEquals(app.getString(R.string.channel_summary), morning.channelId)
        assertEquals(app.getString(R.string.main_list_upcoming), morning.extras.getString("android.title"))
        // Lines read as time then text. Here only the upcoming event is listed, and the passed one
        // is left out.
        assertEquals(listOf("23:59 Clean the gutters"), morning.extras.getCharSequenceArray("android.textLines")!!.map { it.toString() })
        // Checked on the alarm left after firing: the summary that is set again is still the
        // morning one.
        assertTrue(shadowOf(Reminders.summaryAlarm()!!.operation).savedIntent.getBooleanExtra("com.meldaro.diaries.is_morning", false))

        AppPreferences.setMorningSummaryTime(app, null)
        AppPreferences.setEveningSummaryTime(app, inHours(2))
        NotificationScheduler().scheduleSummary(app)
        fire(Reminders.summaryAlarm())
        val evening = notifications.getNotification(2147483645)
        assertEquals(app.getString(R.string.main_list_missed), evening.extras.getString("android.title"))
        // The evening summary lists only the passed event, under the missed heading.
        assertEquals(listOf("00:00 Water the plants"), evening.extras.getCharSequenceArray("android.textLines")!!.map { it.toString() })

        evening.contentIntent.send()
        val opened = shadowOf(app).nextStartedActivity
        AppPreferences.setTutorialShown(app)
        Store.install()
        val main = Robolectric.buildActivity(MainActivity::class.java, opened).setup().get()
        settle()
        // FilterFragment in the container is the history screen the summary opens.
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.container) is FilterFragment)
        // Opening from the summary removes its notification.
        assertNull(notifications.getNotification(2147483645))
        assertTrue(Screen.show(main, "summary-history").contains("Water the plants"))
    }

    @Test
    fun remindersWhoseEventsHavePassedProlongThemselvesAndEachNotificationOpensItsProfile() {
        // AsyncTask work runs inline on the calling thread, so the prolonging is done when
        // settle() returns.
        ShadowPausedAsyncTask.overrideExecutor(Executor { it.run() })
        val helper = HelperFactory.getHelper()
        val cottage = Profile("Cottage")
        // A second profile, so each prolong notification can be checked for switching to its own
        // profile.
        helper.create(cottage, Profile::class.java)
        // Started more than one span back: its events run with no gap through today, all passed.
        val reminder = Reminders.seed("Air the rooms", ReminderRegime.EveryDay, at(-5, 0), times = listOf(at(0, 0)),
                daysCount = 2, autoProlong = true, profile = cottage)
        val home = Reminders.seed("Water the plants", ReminderRegime.EveryDay, at(-5, 0), times = listOf(at(0, 0)),
                daysCount = 2, autoProlong = true)
        // One reschedule pass both prolongs the reminders and sets the alarms.
        AlarmScheduler().reschedule(app)
        settle()

        // Eight daily events, days −5 through 2, each at 00:00.
        assertEquals((-5..2).map { at(it, 0) }, Reminders.events(reminder).map { it.schedule })
        val stored = helper.get(Reminder::class.java, reminder.id)!!
        // The end date moves to the last prolonged day, and the reminder stays active.
        assertEquals(at(2, 0), stored.completeDate)
        assertEquals(ReminderStatus.Active, stored.status)
        // Tomorrow's midnight event is the earliest one still ahead, so it holds the alarm.
        assertEquals(at(1, 0).time, Reminders.eventAlarm()!!.triggerAtTime)
        // The prolong notice is keyed by the reminder id as an Int.
        val notification = notifications.getNotification(reminder.id.toInt())
        assertTrue(notification.extras.getString("android.text")!!.startsWith(app.getString(R.string.reminder_prolonged_until)))

        AppPreferences.setTutorialShown(app)
        Store.install()
        // Opening each reminder's notice switches the current profile to that reminder's profile:
        // the cottage first, then the default one.
        for ((renewed, profileId) in listOf(reminder to cottage.id, home to home.profile!!.id)) {
            notifications.getNotification(renewed.id.toInt()).contentIntent.send()
            Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup()
            settle()
            assertEquals(profileId, AppPreferences.getCurrentProfileId(app))
        }
    }

    @Test
    fun eachLaunchMarksPassedEventsMissedEndedRemindersCompletedAndSetsTheAlarm() {
        val helper = HelperFactory.getHelper()
        val passed = Event(profile = helper.getProfiles()[0], text = "Sweep the yard", schedule = at(-1, 9), status = EventStatus.Scheduled)
        helper.create(passed, Event::class.java)
        val ended = Reminders.seed("Check the smoke alarm", ReminderRegime.EveryDay, at(-3, 0), times = listOf(at(0, 9)), daysCount = 2)
        val running = Reminders.seed("Feed the cat", ReminderRegime.EveryDay, at(1, 0), times = listOf(at(0, 9)))
        // The launch alone must mark past events missed, complete ended reminders and set the next
        // alarm.
        Reminders.launchMain()
        assertEquals(EventStatus.Missed, status(passed))
        // Started three days back with a two-day span, this reminder has ended.
        assertEquals(ReminderStatus.Completed, helper.get(Reminder::class.java, ended.id)!!.status)
        assertEquals(ReminderStatus.Active, helper.get(Reminder::class.java, running.id)!!.status)
        // The running reminder's first time, day 1 at 9, is the earliest ahead, so it holds the
        // alarm.
        assertEquals(at(1, 9).time, Reminders.eventAlarm()!!.triggerAtTime)
    }
}
