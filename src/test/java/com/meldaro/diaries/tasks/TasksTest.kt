/*
 * Exercises the Tasks tab of the main screen: undated events are listed, added through the task
 * editor, completed with their checkbox, reordered by dragging and turned into reminders. It also
 * checks the share prompt against the count of completed tasks. Each test seeds events for the
 * first profile with Home.event, opens the tab with tasksTab and acts on the list. It then
 * compares order(), the stored text and position of that profile's undated events, with the titles
 * the list shows. helper and home are getters, so each use reads the database helper and the
 * profile again.
 */
package com.meldaro.diaries.tasks

import android.os.Looper
import android.os.SystemClock
import android.support.design.widget.AppBarLayout
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.DialogFragment
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Event
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.main.Home
import com.meldaro.diaries.main.Home.at
import com.meldaro.diaries.main.Home.event
import com.meldaro.diaries.main.Home.stored
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.activities.edit.EditReminderActivity
import com.meldaro.diaries.ui.dialogs.ShareDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** J8: the Tasks tab lists undated tasks; add, check, drag and the share prompt. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TasksTest {

    private val app = RuntimeEnvironment.getApplication()
    private val helper get() = HelperFactory.getHelper()
    private val home get() = helper.getProfiles()[0]

    private fun tasksTab(): MainActivity {
        val main = Home.launch().get()
        Home.tab(main, R.id.navigation_tasks)
        return main
    }

    /**
     * Open tasks carry positions from 1 in list order, while completed ones read 0 and come after
     * them, as the asserts below expect.
     */
    private fun order() = helper.getEventsWithoutDate(home.id).map { "${it.text}:${it.position}" }

    @Test
    fun addButtonOpensTheTaskEditorAndTheSavedTaskIsListed() {
        event(home, EventStatus.WithoutDate, "Descale the kettle", position = 1)
        val main = tasksTab()
        main.findViewById<FloatingActionButton>(R.id.fab).performClick()
        Home.settle()
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(EditReminderActivity::class.java.name, request.intent.component!!.className)
        // The editor is asked for a task through the add_task extra and started for result with
        // code 103.
        assertTrue(request.intent.getBooleanExtra("add_task", false))
        assertEquals(103, request.requestCode)

        val editor = Robolectric.buildActivity(EditReminderActivity::class.java, request.intent).setup().get()
        editor.findViewById<EditText>(R.id.edit_title).setText("Sort the mail")
        shadowOf(editor).clickMenuItem(Menu.FIRST)
        Home.settle()
        // The editor's own result code and intent go back to main, so the list reloads as it would
        // on return.
        shadowOf(main).receiveResult(request.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        Home.settle()

        assertEquals(EventStatus.WithoutDate, stored("Sort the mail")!!.status)
        // The new task takes position 1 and pushes the existing one to 2.
        assertEquals(listOf("Sort the mail:1", "Descale the kettle:2"), order())
        assertEquals(listOf("Sort the mail", "Descale the kettle"), Home.titles(Home.list(main)))
    }

    @Test
    fun checkingATaskCompletesItAndDraggingReordersTheOpenOnesOnly() {
        for (i in 1..4) event(home, EventStatus.WithoutDate, "Task $i", position = i)
        event(home, EventStatus.Completed, "Done task", completed = at(-1))
        val main = tasksTab()
        val list = Home.list(main)

        Home.row(list, "Task 2").findViewById<View>(R.id.event_checkbox).performClick()
        Home.settle()
        assertEquals(EventStatus.Completed, stored("Task 2")!!.status)
        // Completing Task 2 gives it position 0 and closes its gap, so Task 3 and Task 4 move up
        // to 2 and 3.
        assertEquals(listOf("Task 1:1", "Task 3:2", "Task 4:3", "Task 2:0", "Done task:0"), order())
        // A completed task's checkbox is disabled.
        assertFalse(Home.row(list, "Task 2").findViewById<View>(R.id.event_checkbox).isEnabled)
        // A completed task has no handle.
        assertEquals(View.GONE, Home.row(list, "Task 2").findViewById<View>(R.id.event_drag).visibility)

        // With the bar collapsed the whole list shows. Task 1 is dragged by its handle three rows
        // down, onto the completed task; it stops above it.
        main.findViewById<AppBarLayout>(R.id.app_bar).setExpanded(false, false)
        Home.settle()
        drag(list, Home.row(list, "Task 1").findViewById(R.id.event_drag), 3)
        // Task 1 lands at position 3 and the two above it move up; completed tasks keep 0.
        assertEquals(listOf("Task 3:1", "Task 4:2", "Task 1:3", "Task 2:0", "Done task:0"), order())
        assertEquals(listOf("Task 3", "Task 4", "Task 1", "Task 2", "Done task"), Home.titles(list))
    }

    /** Touches the view, moves the finger by the given number of rows and lifts it. */
    private fun drag(list: RecyclerView, view: View, rows: Int) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val origin = IntArray(2).also { list.getLocationInWindow(it) }
        // x and y are the handle's centre in the list's own coordinates, which is where the list's
        // touch events are placed.
        val x = (at[0] - origin[0] + view.width / 2).toFloat()
        var y = (at[1] - origin[1] + view.height / 2).toFloat()
        // One twentieth of the whole move, using Task 2's row height for every row. Rows 100 px
        // high and rows = 3 give 15 px per move, 300 px in all.
        val step = Home.row(list, "Task 2").height * rows / 20f
        var time = SystemClock.uptimeMillis()
        // The down event starts on the handle, which is what lets the drag begin.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        // Twenty small moves, instead of one jump, let the list see the finger pass each row in
        // between.
        repeat(20) {
            y += step
            time = SystemClock.uptimeMillis()
            list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0))
            // Lays out the moved rows before the next move, as the next frame would.
            shadowOf(Looper.getMainLooper()).idle()
            list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
            list.layout(list.left, list.top, list.right, list.bottom)
        }
        // Lifts at the last point and time, ending the drag so the new order is stored.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0))
        Home.settle()
    }

    @Test
    fun everyTenthCompletedTaskShowsTheSharePromptUntilTheAppIsShared() {
        // Nine completed tasks, plus Tenth checked below, make ten.
        for (i in 1..9) event(home, EventStatus.Completed, "Done $i", completed = at(-i))
        event(home, EventStatus.WithoutDate, "Tenth", position = 1)
        val main = tasksTab()
        val list = Home.list(main)

        Home.row(list, "Tenth").findViewById<View>(R.id.event_checkbox).performClick()
        Home.settle()
        // The prompt is found by its class-name tag; the cast fails the test if it is missing.
        val prompt = main.supportFragmentManager.findFragmentByTag(ShareDialogFragment::class.java.name) as DialogFragment
        prompt.view!!.findViewById<View>(R.id.dialog_share_button).performClick()
        Home.settle()
        // The share button records the shared flag and starts an activity.
        assertTrue(AppPreferences.isShared(main))
        assertNotNull(shadowOf(main).nextStartedActivity)

        // Uncompleted and completed again: the count is back at ten, but the app has been shared.
        Home.openSheet(main, "Tenth").findViewById<View>(R.id.bottom_sheet_event_complete).performClick()
        Home.settle()
        Home.row(list, "Tenth").findViewById<View>(R.id.event_checkbox).performClick()
        Home.settle()
        // No prompt this time, because the shared flag holds it back even at ten.
        assertNull(main.supportFragmentManager.findFragmentByTag(ShareDialogFragment::class.java.name))
    }

    @Test
    fun anUndatedTaskHasNoDeferAndCanBecomeAReminder() {
        event(home, EventStatus.WithoutDate, "Fix the fence", position = 1)
        val main = tasksTab()
        val sheet = Home.openSheet(main, "Fix the fence")
        // An undated task's sheet hides defer and labels its edit action as editing a task.
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.bottom_sheet_event_defer).visibility)
        assertTrue(Home.texts(sheet).contains(app.getString(R.string.activity_task_edit)))
        sheet.findViewById<View>(R.id.bottom_sheet_event_create_reminder).performClick()
        Home.settle()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(EditReminderActivity::class.java.name, started.component!!.className)
        // The editor gets the create_reminder flag and the whole event as a serializable extra,
        // whose text is checked.
        assertTrue(started.getBooleanExtra("create_reminder", false))
        assertEquals("Fix the fence", (started.getSerializableExtra("without_date_event") as Event).text)
    }
}
