/*
 * Robolectric tests for the actions on an event's bottom sheet. Most tests follow the same steps:
 * seed events with Home.event or helper.create, launch the main activity through Home.launch, open
 * a sheet by its title, and click an action row. After Home.settle they read the result back with
 * stored(title) and from the list rows. Deferring is done through a shared picker flow in
 * deferByDays. The last test calls Event.defer and isEventCompleted directly, with no UI, to pin
 * down the status rules that the sheet relies on.
 */
package com.meldaro.diaries.events

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.DatePicker
import com.meldaro.diaries.R
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Event
import com.meldaro.diaries.entities.Reminder
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.main.Home
import com.meldaro.diaries.main.Home.at
import com.meldaro.diaries.main.Home.day
import com.meldaro.diaries.main.Home.event
import com.meldaro.diaries.main.Home.stored
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.activities.edit.EditEventActivity
import com.meldaro.diaries.ui.activities.edit.EditReminderActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.util.Calendar

/** J5: tapping an event opens its sheet; complete, defer, edit and delete act on it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EventActionsTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use calls HelperFactory.getHelper() again instead of holding one helper
     * for the whole test instance.
     */
    private val helper get() = HelperFactory.getHelper()
    /**
     * The first stored profile. Index 0 throws if no profile exists, so every test needs one to be
     * there already.
     */
    private val home get() = helper.getProfiles()[0]

    @Test
    fun completingFromTheSheetMovesTheEventToHistoryAndCancelsItsNotification() {
        val event = event(home, EventStatus.Missed, "Water the plants", schedule = at(-5))
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posts a notification under the event's id as an Int, so that the same id can later be
        // checked for cancellation.
        notifications.notify(event.id.toInt(), Notification.Builder(app, "reminders").setContentTitle("Water the plants").build())
        val main = Home.launch().get()

        val sheet = Home.openSheet(main, "Water the plants")
        // The sheet must show the title followed by the three action labels. Int entries are
        // string resources resolved through getString. Texts that contain a colon are left out of
        // the comparison.
        assertEquals(listOf("Water the plants", R.string.event_action_complete, R.string.event_action_defer, R.string.bottom_sheet_delete).map { if (it is Int) app.getString(it) else it },
                Home.texts(sheet).filter { !it.contains(":") })
        sheet.findViewById<View>(R.id.bottom_sheet_event_complete).performClick()
        Home.settle()

        assertEquals(EventStatus.Completed, stored("Water the plants")!!.status)
        assertNotNull(stored("Water the plants")!!.completed)
        // The shadow returns null for an id that has no live notification, so null here means
        // completing the event cancelled it.
        assertNull(shadowOf(notifications).getNotification(event.id.toInt()))
        val rows = Home.rows(Home.list(main))
        // The first row is the History header, paired with the All filter label. The completed
        // title ends the next row.
        assertEquals(listOf(app.getString(R.string.main_list_history), app.getString(R.string.main_list_filter_all)), rows[0])
        assertEquals("Water the plants", rows[1].last())
    }

    @Test
    fun deferringThroughThePickerMovesTheEventToMissedOrDeferredAndReschedules() {
        event(home, EventStatus.Scheduled, "Clean the gutters", schedule = day(1))
        event(home, EventStatus.Scheduled, "Wash the car", schedule = day(2))
        val main = Home.launch().get()

        // Two days before today has already passed, so the event becomes Missed, and the list then
        // opens with the Missed header.
        deferByDays(main, "Clean the gutters", -2)
        assertEquals(EventStatus.Missed, stored("Clean the gutters")!!.status)
        assertEquals(app.getString(R.string.main_list_missed), Home.rows(Home.list(main))[0][0])

        val picked = deferByDays(main, "Wash the car", 3)
        val washing = stored("Wash the car")!!
        assertEquals(EventStatus.Deferred, washing.status)
        // The picked day, at the time of day the event had.
        val moved = Calendar.getInstance().apply { time = washing.schedule!! }
        // Only year, day of year, hour and minute are compared. The 12:00 is the time of day the
        // seeded schedule is expected to carry, and it must survive the move to the picked day.
        assertEquals(listOf(picked.get(Calendar.YEAR), picked.get(Calendar.DAY_OF_YEAR), 12, 0),
                listOf(moved.get(Calendar.YEAR), moved.get(Calendar.DAY_OF_YEAR), moved.get(Calendar.HOUR_OF_DAY), moved.get(Calendar.MINUTE)))
        // The next alarm follows the new time.
        val alarms = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Both sides are divided by 1000, so they are compared in whole seconds and milliseconds
        // cannot make them differ. The !! fails the test if no alarm clock is set.
        assertEquals(washing.schedule!!.time / 1000, alarms.nextAlarmClock!!.triggerTime / 1000)
    }

    /** Defers the event to that many days from today and returns the day picked. */
    private fun deferByDays(main: MainActivity, title: String, days: Int): Calendar {
        // Opens the sheet for the title and clicks Defer, which is expected to show a dialog
        // fragment tagged "dialog_time".
        Home.openSheet(main, title).findViewById<View>(R.id.bottom_sheet_event_defer).performClick()
        Home.settle()
        val dialog = (main.supportFragmentManager.findFragmentByTag("dialog_time") as DialogFragment).dialog as AlertDialog
        // Adding to DAY_OF_MONTH rolls over month ends: for example, 30 January plus 3 gives 2
        // February. The time of day is left at now, and callers use only the date fields.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, days) }
        // Only the first DatePicker inside the dialog's views is set. Month is zero-based, just as
        // Calendar.MONTH is.
        Home.find(dialog.window!!.decorView, DatePicker::class.java)[0].updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Home.settle()
        return day
    }

    @Test
    fun editOpensTheEventEditorForACompletedEventAndTheReminderEditorForAPendingOne() {
        val reminder = Home.reminder(home, "Feed the cat")
        // A Scheduled event tied to a reminder, with text "Feed". Its sheet should offer the
        // reminder editor instead of the event editor.
        helper.create(Event(profile = home, reminder = reminder, status = EventStatus.Scheduled, text = "Feed", schedule = at(20)), Event::class.java)
        event(home, EventStatus.Scheduled, "One-off", schedule = at(21))
        event(home, EventStatus.Completed, "Mowed the lawn", schedule = at(-3), completed = at(-2))
        val main = Home.launch().get()

        Home.openSheet(main, "Mowed the lawn").findViewById<View>(R.id.bottom_sheet_event_edit).performClick()
        Home.settle()
        // nextStartedActivity takes the queued intent off the shadow's queue, so the later read
        // returns the next activity that was started.
        var started = shadowOf(main).nextStartedActivity
        assertEquals(EditEventActivity::class.java.name, started.component!!.className)
        // The editor gets the event as a Serializable extra under "entity".
        assertEquals("Mowed the lawn", (started.getSerializableExtra("entity") as Event).text)

        val sheet = Home.openSheet(main, "Feed")
        // For a pending event with a reminder, the sheet shows the reminder-edit label.
        assertTrue(Home.texts(sheet).contains(app.getString(R.string.activity_reminder_edit)))
        sheet.findViewById<View>(R.id.bottom_sheet_event_edit).performClick()
        Home.settle()
        started = shadowOf(main).nextStartedActivity
        assertEquals(EditReminderActivity::class.java.name, started.component!!.className)
        // Compares by id only, because the extra holds a Reminder object, not the local reference.
        assertEquals(reminder.id, (started.getSerializableExtra("entity") as Reminder).id)

        // A pending event without a reminder has no edit row.
        assertEquals(View.GONE, Home.openSheet(main, "One-off").findViewById<View>(R.id.bottom_sheet_event_edit).visibility)
    }

    @Test
    fun deleteShowsUndoAndDeletesOnceTheSnackbarGoes() {
        event(home, EventStatus.Scheduled, "Clean the gutters", schedule = at(30))
        event(home, EventStatus.Scheduled, "Wash the car", schedule = at(40))
        val main = Home.launch().get()

        Home.openSheet(main, "Clean the gutters").findViewById<View>(R.id.bottom_sheet_event_delete).performClick()
        // Runs only the work posted to the main looper, so the row can be checked before the
        // snackbar goes and the deletion happens.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The row leaves the list at once, even though the database still holds it.
        assertFalse(Home.titles(Home.list(main)).contains("Clean the gutters"))
        // Tapping the label found by the cancel string undoes the pending delete. Afterwards the
        // event is both stored and listed again.
        Home.textView(main, app.getString(R.string.dialog_button_cancel)).performClick()
        Home.settle()
        assertNotNull(stored("Clean the gutters"))
        assertTrue(Home.titles(Home.list(main)).contains("Clean the gutters"))

        Home.openSheet(main, "Wash the car").findViewById<View>(R.id.bottom_sheet_event_delete).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // While the snackbar shows the deleted message, the event is still in storage.
        assertNotNull(Home.textView(main, app.getString(R.string.main_list_action_deleted)))
        assertNotNull(stored("Wash the car"))
        // Only after these two settles is the event gone from storage, and only the other title is
        // left in the list.
        Home.settle()
        Home.settle()
        assertNull(stored("Wash the car"))
        assertEquals(listOf("Clean the gutters"), Home.titles(Home.list(main)))
    }

    @Test
    fun deferMovesToMissedWhenTheTimeHasPassedAndUncompletingFollowsTheSchedule() {
        // The event is scheduled 5 hours ahead and then deferred to 1 hour ago. Because that time
        // has passed, the status becomes Missed rather than Deferred.
        val event = Event(status = EventStatus.Scheduled, schedule = at(5))
        event.defer(at(-1))
        assertEquals(EventStatus.Missed, event.status)
        event.defer(at(1))
        assertEquals(EventStatus.Deferred, event.status)
        // Setting the flag to true gives Completed. Setting it back to false restores Scheduled,
        // because a schedule exists, and also clears the completed date.
        event.isEventCompleted = true
        assertEquals(EventStatus.Completed, event.status)
        event.isEventCompleted = false
        assertEquals(EventStatus.Scheduled, event.status)
        assertNull(event.completed)
        // A Completed event with no schedule falls back to WithoutDate when it is uncompleted.
        val task = Event(status = EventStatus.Completed)
        task.isEventCompleted = false
        assertEquals(EventStatus.WithoutDate, task.status)
    }
}
