/*
 * Drives the reminder screens end to end. Each test seeds a reminder or types one into the editor,
 * works the date, time and period controls, and saves through the menu. It then checks the stored
 * Reminder, its Event rows, the next alarm and what the main screen's lists show. The helpers
 * chain in a fixed order: open a tab or list, tap a row or the add button, build
 * EditReminderActivity from the intent the main screen started, fill it in, then call save. A
 * settle() follows every UI step, so posted work and dialogs finish before the next check.
 */
package com.meldaro.diaries.reminders

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.View
import android.support.v4.app.DialogFragment
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import com.meldaro.diaries.R
import com.meldaro.diaries.Screen
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Event
import com.meldaro.diaries.entities.Reminder
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.entities.enums.Period
import com.meldaro.diaries.entities.enums.ReminderRegime
import com.meldaro.diaries.reminders.Reminders.app
import com.meldaro.diaries.reminders.Reminders.at
import com.meldaro.diaries.reminders.Reminders.settle
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.activities.edit.EditReminderActivity
import com.meldaro.diaries.ui.list.HistoryFragment
import com.meldaro.diaries.ui.navigation.list.RemindersListFragment
import com.meldaro.diaries.ui.navigation.list.TasksFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RemindersTest {

    /** Taps the tab's add button and opens the editor it asks for. */
    private fun addFrom(main: MainActivity, tab: Int): Pair<Intent, EditReminderActivity> {
        // The tab must be selected first, because the add button's editor mode follows from the
        // tab just shown.
        main.findViewById<View>(tab).performClick()
        settle()
        main.findViewById<View>(R.id.fab).performClick()
        settle()
        // Reads back the startActivityForResult the main screen made. Its request code is checked
        // so that the later receiveResult calls in the tests match what the main screen asked for.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(103, started.requestCode)
        // The editor is built from the very intent the main screen started, so it opens in the
        // mode that tab asked for. setup() takes it through create, start and resume.
        return Pair(started.intent, Robolectric.buildActivity(EditReminderActivity::class.java, started.intent).setup().get())
    }

    private fun pickTime(editor: Activity, row: Int, hour: Int, minute: Int) {
        // getChildAt indexes the laid-out children, so row matches the adapter position only while
        // no time row has scrolled off.
        val times = editor.findViewById<RecyclerView>(R.id.edit_reminder_times)
        times.getChildAt(row).performClick()
        // The row's tap must have opened a TimePickerDialog as the newest dialog; the cast fails
        // the test otherwise.
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(hour, minute)
        // Pressing the positive button, not updateTime alone, is what hands the chosen time back
        // to the editor.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
    }

    private fun pickTomorrow(editor: Activity) {
        editor.findViewById<View>(R.id.edit_date).performClick()
        // Calendar.add rolls over month and year ends, so this gives the right day even on the
        // last day of a month. The picker takes the same zero-based month that Calendar.MONTH
        // returns.
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DATE, 1) }
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH))
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
    }

    private fun save(editor: Activity) {
        // The editor's save action is reached as the options item with id Menu.FIRST.
        shadowOf(editor).clickMenuItem(Menu.FIRST)
        settle()
    }

    @Test
    fun addFromTheRemindersTabStoresTheReminderItsEventsAndTheAlarm() {
        val main = Reminders.launchMain()
        val (_, editor) = addFrom(main, R.id.navigation_reminders)
        editor.findViewById<EditText>(R.id.edit_title).setText("Water the plants")
        pickTomorrow(editor)
        editor.findViewById<EditText>(R.id.edit_reminder_days_count).setText("3")
        editor.findViewById<Spinner>(R.id.edit_reminder_days_count_type).setSelection(0)
        editor.findViewById<Spinner>(R.id.edit_reminder_period).setSelection(Period.Twice.position)
        settle()
        pickTime(editor, 0, 9, 30)
        Screen.show(editor, "reminder-new")
        save(editor)

        assertTrue(editor.isFinishing)
        // The result intent is kept before the checks so it can be handed back to the main
        // activity afterwards.
        val result = shadowOf(editor).resultIntent
        val reminder = HelperFactory.getHelper().getAll(Reminder::class.java).single()
        assertEquals("Water the plants", reminder.text)
        assertEquals(HelperFactory.getHelper().getProfiles()[0].id, reminder.profile!!.id)
        val events = Reminders.events(reminder)
        // Three days from tomorrow with period Twice give two events a day, six in all. Only row 0
        // was set, to 9:30, so the 18:00 slot comes from the editor itself.
        assertEquals(listOf(at(1, 9, 30), at(1, 18), at(2, 9, 30), at(2, 18), at(3, 9, 30), at(3, 18)), events.map { it.schedule })
        assertTrue(events.all { it.status == EventStatus.Scheduled && it.text == "Water the plants" })
        // The alarm is set for the earliest of the six events, tomorrow at 9:30.
        assertEquals(at(1, 9, 30).time, Reminders.eventAlarm()!!.triggerAtTime)

        // Returns the editor's result to main. The container must then hold the reminders list,
        // and that list must show the new title.
        shadowOf(main).receiveResult(Intent(app, EditReminderActivity::class.java), Activity.RESULT_OK, result)
        settle()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.container) is RemindersListFragment)
        assertTrue(Screen.show(main, "reminders-tab").contains("Water the plants"))
    }

    /** Taps the list row showing [text] and then the row [action] of the sheet that opens. */
    private fun sheetAction(main: MainActivity, text: String, action: Int) {
        // Matches either a reminder title or an event text, so one helper serves both the
        // reminders and the tasks lists. first() fails the test when no laid-out row carries the
        // text.
        val list = main.findViewById<RecyclerView>(R.id.recycler_view)
        (0 until list.childCount).map { list.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.reminder_title)?.text == text || it.findViewById<TextView>(R.id.event_text)?.text == text }
                .performClick()
        settle()
        // The newest DialogFragment is taken, because earlier sheets can still be held by the
        // fragment manager.
        val sheet = main.supportFragmentManager.fragments.last { it is DialogFragment } as DialogFragment
        // The action views live in the sheet's dialog window, not in the activity's view tree.
        sheet.dialog!!.findViewById<View>(action).performClick()
        settle()
    }

    private fun openReminders(): MainActivity {
        val main = Reminders.launchMain()
        main.findViewById<View>(R.id.navigation_reminders).performClick()
        settle()
        return main
    }

    private fun edit(main: MainActivity, text: String): Activity {
        sheetAction(main, text, R.id.bottom_sheet_reminder_edit)
        // The intent the edit action started is built into a fresh editor.
        return Robolectric.buildActivity(EditReminderActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    @Test
    fun editChangesTheReminderAndReplacesOnlyItsPendingEvents() {
        // Six days starting two days ago at 7:00 lay out events on days -2 through 3.
        val reminder = Reminders.seed("Feed the cat", ReminderRegime.EveryDay, at(-2, 0), times = listOf(at(0, 7)), daysCount = 6)
        val editor = edit(openReminders(), "Feed the cat")
        editor.findViewById<EditText>(R.id.edit_title).setText("Feed the cat well")
        pickTime(editor, 0, 10, 15)
        save(editor)

        val stored = HelperFactory.getHelper().getAll(Reminder::class.java).single()
        assertEquals("Feed the cat well", stored.text)
        // Today's event is left out of the check, since whether it counts as past or coming
        // depends on the clock when the test runs.
        val events = Reminders.events(reminder).filter { it.schedule!! < at(0, 0) || it.schedule!! >= at(1, 0) }
        // The past days keep their missed events; the coming ones move to the new time.
        assertEquals(listOf(at(-2, 7), at(-1, 7), at(1, 10, 15), at(2, 10, 15), at(3, 10, 15)), events.map { it.schedule })
        // The new title appears only on the replaced events; the kept past ones keep the old text.
        assertEquals(listOf("Feed the cat", "Feed the cat", "Feed the cat well", "Feed the cat well", "Feed the cat well"), events.map { it.text })
    }

    @Test
    fun anEditLaysOutNoSecondEventForTodaysPassedTime() {
        // Period Twice, starting today, with times 0:00 and 23:59. The 0:00 event is then ticked
        // off before the edit moves the second time to 22:00.
        val reminder = Reminders.seed("Lock the shed", ReminderRegime.EveryDay, at(0, 0), period = Period.Twice,
                times = listOf(at(0, 0), at(0, 23, 59)))
        val ticked = Reminders.events(reminder).first().apply { status = EventStatus.Completed }
        HelperFactory.getHelper().update(ticked, Event::class.java)
        val editor = edit(openReminders(), "Lock the shed")
        pickTime(editor, 1, 22, 0)
        save(editor)

        // Today's 0:00 slot still holds exactly one event, the completed one, so the edit added
        // nothing beside it.
        assertEquals(listOf(EventStatus.Completed), Reminders.events(reminder).filter { it.schedule == at(0, 0) }.map { it.status })
        // Tomorrow gets both times, 0:00 and the new 22:00.
        assertEquals(listOf(at(1, 0), at(1, 22)), Reminders.events(reminder).filter { it.schedule!! >= at(1, 0) && it.schedule!! < at(2, 0) }.map { it.schedule })
    }

    @Test
    fun editingARenewedReminderLaysOutItsEventsThroughItsEndDate() {
        // Each AsyncTask runs at once on the calling thread, so any background work started at
        // launch is done before the editor opens.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        // Seven days from ten days ago cover days -10 through -4, all already past.
        val reminder = Reminders.seed("Air the rooms", ReminderRegime.EveryDay, at(-10, 0), times = listOf(at(0, 0)), daysCount = 7)
        // Renewing from now on: its first week has passed, so the launch renews it.
        reminder.autoProlong = true
        HelperFactory.getHelper().update(reminder, Reminder::class.java)
        val editor = edit(openReminders(), "Air the rooms")
        pickTime(editor, 0, 10, 15)
        save(editor)

        // After the save, days 1 to 3 hold 10:15 events, and the stored complete date is day 3.
        // The laid-out events therefore end exactly at the end date.
        assertEquals((1..3).map { at(it, 10, 15) }, Reminders.events(reminder).filter { it.schedule!! >= at(1, 0) }.map { it.schedule })
        assertEquals(at(3, 0), HelperFactory.getHelper().get(Reminder::class.java, reminder.id)!!.completeDate)
        assertTrue(Reminders.eventAlarm() != null)
    }

    @Test
    fun copyOpensANewReminderFilledFromTheOldOne() {
        // Two days from tomorrow at 7:00 give the original events on days 1 and 2.
        val original = Reminders.seed("Feed the cat", ReminderRegime.EveryDay, at(1, 0), times = listOf(at(0, 7)), daysCount = 2)
        val main = openReminders()
        sheetAction(main, "Feed the cat", R.id.bottom_sheet_reminder_copy)
        val editor = Robolectric.buildActivity(EditReminderActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The copy editor is titled as a new reminder and has the old text filled in.
        assertEquals(app.getString(R.string.activity_reminder_new), editor.title)
        assertEquals("Feed the cat", editor.findViewById<EditText>(R.id.edit_title).text.toString())
        save(editor)

        val copy = HelperFactory.getHelper().getAll(Reminder::class.java).single { it.id != original.id }
        // Different regime controller and reminder time ids show that the copy saved its own rows
        // rather than sharing the original's.
        assertNotEquals(original.regimeController.id, copy.regimeController.id)
        assertNotEquals(original.regimeController.reminderTime.id, copy.regimeController.reminderTime.id)
        assertEquals(listOf(at(1, 7), at(2, 7)), Reminders.events(copy).map { it.schedule })
        // The original keeps its own two events after the copy is saved.
        assertEquals(2, Reminders.events(original).size)
    }

    @Test
    fun aTaskIsSavedUndatedAndCanBeTurnedIntoAReminder() {
        val main = Reminders.launchMain()
        val (_, editor) = addFrom(main, R.id.navigation_tasks)
        assertEquals(app.getString(R.string.activity_task_new), editor.title)
        // The task editor hides the whole reminder block, so only a title is entered.
        assertEquals(View.GONE, editor.findViewById<View>(R.id.edit_reminder_layout).visibility)
        editor.findViewById<EditText>(R.id.edit_title).setText("Buy light bulbs")
        save(editor)
        // The housekeeping flavour's preinstalled tasks are listed too.
        val task = HelperFactory.getHelper().getEventsWithoutDate().single { it.text == "Buy light bulbs" }
        assertEquals(EventStatus.WithoutDate, task.status)
        // The editor's result goes back to main, and the Tasks tab must stay on screen.
        shadowOf(main).receiveResult(Intent(app, EditReminderActivity::class.java), Activity.RESULT_OK, shadowOf(editor).resultIntent)
        settle()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.container) is TasksFragment)

        sheetAction(main, "Buy light bulbs", R.id.bottom_sheet_event_create_reminder)
        val converter = Robolectric.buildActivity(EditReminderActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals("Buy light bulbs", converter.findViewById<EditText>(R.id.edit_title).text.toString())
        // Switching to the one-off regime and picking only a date gives a single event tomorrow at
        // 12:00, titled with the task's text. The undated task is gone afterwards.
        converter.findViewById<RadioButton>(R.id.edit_reminder_regime_once).performClick()
        pickTomorrow(converter)
        save(converter)

        assertTrue(HelperFactory.getHelper().getEventsWithoutDate().none { it.text == "Buy light bulbs" })
        val reminder = HelperFactory.getHelper().getAll(Reminder::class.java).single()
        assertEquals(listOf(at(1, 12)), Reminders.events(reminder).map { it.schedule })
        assertEquals("Buy light bulbs", Reminders.events(reminder).single().title)
    }

    @Test
    fun aBlankTitleWithoutCategoryOrTwoEqualTimesKeepTheEditorOpen() {
        // Built from a bare intent with no extras, so the editor opens for a new reminder with an
        // empty title.
        val editor = Robolectric.buildActivity(EditReminderActivity::class.java, Intent(app, EditReminderActivity::class.java)).setup().get()
        // Saving with an empty title sets the required-field error on the title instead of
        // finishing.
        save(editor)
        assertEquals(app.getString(R.string.error_field_required), editor.findViewById<EditText>(R.id.edit_title).error.toString())

        editor.findViewById<EditText>(R.id.edit_title).setText("Check the boiler")
        editor.findViewById<Spinner>(R.id.edit_reminder_period).setSelection(Period.Twice.position)
        settle()
        // Setting the second Twice time to 12:00 makes it equal to the first, and that row is
        // redrawn with the invalid background at once.
        pickTime(editor, 1, 12, 0)
        val times = editor.findViewById<RecyclerView>(R.id.edit_reminder_times)
        assertEquals(R.drawable.background_time_invalid, shadowOf(times.getChildAt(1).background).createdFromResId)
        // Saving then shows the duplicate-times message, keeps the editor open and stores nothing.
        save(editor)
        assertTrue(Screen.show(editor, "reminder-duplicate").contains(app.getString(R.string.edit_reminder_duplicate_times)))
        assertTrue(!editor.isFinishing)
        assertTrue(HelperFactory.getHelper().getAll(Reminder::class.java).isEmpty())
    }

    @Test
    fun theTabListsActiveRemindersFirstAndFinishesShowsAndDeletesThem() {
        // Filter starts tomorrow at 8:00 and the cat the day after at 9:00, so the filter is
        // listed first.
        val filter = Reminders.seed("Clean the filter", ReminderRegime.EveryDay, at(1, 0), times = listOf(at(0, 8)))
        val cat = Reminders.seed("Feed the cat", ReminderRegime.EveryDay, at(2, 0), times = listOf(at(0, 9)))
        val main = openReminders()
        val list = main.findViewById<RecyclerView>(R.id.recycler_view)
        fun titles() = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.reminder_title).text.toString() }
        assertEquals(listOf("Clean the filter", "Feed the cat"), titles())

        sheetAction(main, "Clean the filter", R.id.bottom_sheet_reminder_finish)
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        // The finish confirmation ends with the count of events still pending, 3 here.
        assertTrue(shadowOf(confirm).message.toString().endsWith(app.getString(R.string.events_remain) + ": 3"))
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertTrue(HelperFactory.getHelper().get(Reminder::class.java, filter.id)!!.isCompleted())
        assertTrue(Reminders.events(filter).isEmpty())
        // Once finished, the reminder drops below the active one and its events are removed. The
        // alarm moves to the cat's first event, day 2 at 9:00.
        assertEquals(listOf("Feed the cat", "Clean the filter"), titles())
        assertEquals(at(2, 9).time, Reminders.eventAlarm()!!.triggerAtTime)

        sheetAction(main, "Feed the cat", R.id.bottom_sheet_reminder_delete)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        // Deleting removes the reminder and its events. With nothing else scheduled, no alarm
        // remains.
        assertEquals(null, HelperFactory.getHelper().get(Reminder::class.java, cat.id))
        assertTrue(Reminders.events(cat).isEmpty())
        assertEquals(null, Reminders.eventAlarm())
        assertEquals(listOf("Clean the filter"), titles())

        sheetAction(main, "Clean the filter", R.id.bottom_sheet_reminder_show_events)
        // Showing a reminder's events swaps the container to the history list.
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.container) is HistoryFragment)
        Screen.show(main, "reminder-history")
    }
}
