/*
 * Robolectric tests for EditEventActivity. They cover logging a completed event from History, the
 * rule for when a title is required, and editing or deleting an event tied to a reminder. In the
 * first test the main activity opens History and taps the FAB, and the started intent is captured
 * and used to build the editor. The editor is filled in through the spinners and pickers, and
 * saved with menu item Menu.FIRST. Its result is then fed back to the paused main activity. The
 * select and pick helpers both settle after acting, so the views reflect each change before the
 * next step.
 */
package com.meldaro.diaries.history

import android.app.Activity
import android.content.Intent
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.Menu
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.Spinner
import android.widget.TimePicker
import com.meldaro.diaries.R
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Event
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.main.Home
import com.meldaro.diaries.main.Home.at
import com.meldaro.diaries.main.Home.stored
import com.meldaro.diaries.ui.activities.edit.EditEventActivity
import com.meldaro.diaries.ui.list.FilterFragment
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
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

/** J10: logging a completed event from History, and editing or deleting one. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditEventTest {

    private val app = RuntimeEnvironment.getApplication()
    private val helper get() = HelperFactory.getHelper()

    private fun select(activity: Activity, spinnerId: Int, itemId: Long) {
        val spinner = activity.findViewById<Spinner>(spinnerId)
        // Chooses the first position whose adapter item id equals the wanted entity id. first
        // throws if no item has that id.
        spinner.setSelection((0 until spinner.count).first { spinner.adapter.getItemId(it) == itemId })
        Home.settle()
    }

    /** Opens the date or time field's picker, moves it and confirms. */
    private fun pick(editor: EditEventActivity, field: Int, change: (DatePicker?, TimePicker?) -> Unit) {
        editor.findViewById<View>(field).performClick()
        Home.settle()
        val dialog = (editor.supportFragmentManager.findFragmentByTag("dialog_time") as DialogFragment).dialog as AlertDialog
        change(Home.find(dialog.window!!.decorView, DatePicker::class.java).firstOrNull(), Home.find(dialog.window!!.decorView, TimePicker::class.java).firstOrNull())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Home.settle()
    }

    @Test
    fun loggingAnEventFromHistoryStoresItCompletedAndListsIt() {
        val garage = Profile("Garage")
        helper.create(garage, Profile::class.java)
        val category = helper.getCategories()[0]
        val controller = Home.launch()
        val main = controller.get()
        HistoryTest.openHistory(main)
        main.findViewById<FloatingActionButton>(R.id.fab).performClick()
        Home.settle()
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(EditEventActivity::class.java.name, request.intent.component!!.className)
        // Pauses and stops the main activity, so that restart and resume later act like a return
        // from the editor.
        controller.pause().stop()

        // The captured intent is used to build the editor explicitly, because the shadow only
        // records the start request.
        val editor = Robolectric.buildActivity(EditEventActivity::class.java, request.intent).setup().get()
        assertEquals(app.getString(R.string.activity_event_new), editor.title.toString())
        // garage.id is only set after helper.create, so select must run after the profile is
        // stored.
        select(editor, R.id.edit_profile, garage.id)
        select(editor, R.id.edit_category, category.id)
        editor.findViewById<EditText>(R.id.edit_title).setText("Fixed the tap")
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -2) }
        pick(editor, R.id.edit_date) { date, _ -> date!!.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)) }
        pick(editor, R.id.edit_time) { _, time -> time!!.hour = 9; time.minute = 30 }
        editor.findViewById<EditText>(R.id.edit_comment).setText("New washer")
        // Menu.FIRST is the item that saves here. A finishing editor is the sign that saving
        // passed validation.
        shadowOf(editor).clickMenuItem(Menu.FIRST)
        assertTrue(editor.isFinishing)

        val event = stored("Fixed the tap")!!
        assertEquals(EventStatus.Completed, event.status)
        assertEquals(garage.id, event.profile!!.id)
        assertEquals(category.id, event.category!!.id)
        assertEquals("New washer", event.comment)
        // The expected date is the picked day at 09:30:00.000. For example, if today is 10 March,
        // that gives 8 March 09:30. Seconds and milliseconds are zeroed to match the Date that is
        // stored.
        val expected = (day.clone() as Calendar).apply { set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 30); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.time
        assertEquals(expected, event.completed)
        // The schedule is set to the same instant as the completion.
        assertEquals(expected, event.schedule)

        // Back in History, which reloads on resume and now lists the event.
        controller.restart()
        // Hands the editor's result code and intent to the main activity as the answer to the
        // captured request.
        shadowOf(main).receiveResult(request.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        controller.resume()
        Home.settle()
        // After resume, History must still be the shown fragment, and it must list the new event.
        assertTrue(Home.current(main) is FilterFragment)
        assertEquals(listOf("Fixed the tap"), Home.titles(Home.list(main)))
    }

    @Test
    fun titleIsRequiredOnlyWhenNoCategoryIsChosen() {
        val editor = Robolectric.buildActivity(EditEventActivity::class.java, Intent(app, EditEventActivity::class.java)).setup().get()
        // With neither a title nor a category, saving leaves the editor open, shows the required
        // error on the title, and stores nothing.
        shadowOf(editor).clickMenuItem(Menu.FIRST)
        assertFalse(editor.isFinishing)
        assertEquals(app.getString(R.string.error_field_required), editor.findViewById<EditText>(R.id.edit_title).error.toString())
        assertEquals(0L, helper.getEventsCount())

        val category = helper.getCategories()[0]
        select(editor, R.id.edit_category, category.id)
        shadowOf(editor).clickMenuItem(Menu.FIRST)
        assertTrue(editor.isFinishing)
        // single() also asserts that exactly one event was stored. With no text given, the event's
        // title falls back to the category's name.
        val event = helper.getAll(Event::class.java).single()
        assertEquals(category.name, event.title)
    }

    @Test
    fun aReminderEventKeepsItsProfileAndCategoryAndDeleteAsksFirst() {
        val home = helper.getProfiles()[0]
        val reminder = Home.reminder(home, "Feed the cat")
        helper.create(Event(profile = home, reminder = reminder, status = EventStatus.Completed, text = "Fed", schedule = at(-3), completed = at(-2)), Event::class.java)
        // Passing the stored event as "entity" opens the editor in edit mode, as the title check
        // below shows.
        val editor = Robolectric.buildActivity(EditEventActivity::class.java,
                Intent(app, EditEventActivity::class.java).putExtra("entity", stored("Fed"))).setup().get()
        assertEquals(app.getString(R.string.activity_event_edit), editor.title.toString())
        // For an event linked to a reminder, the profile and category spinners are disabled.
        assertFalse(editor.findViewById<View>(R.id.edit_profile).isEnabled)
        assertFalse(editor.findViewById<View>(R.id.edit_category).isEnabled)
        assertEquals("Fed", editor.findViewById<EditText>(R.id.edit_title).text.toString())

        // Menu.FIRST + 1 asks for confirmation before deleting. The negative button keeps both the
        // event and the editor.
        shadowOf(editor).clickMenuItem(Menu.FIRST + 1)
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(Home.texts(dialog.window!!.decorView).contains(app.getString(R.string.delete_event_warning)))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Home.settle()
        assertNotNull(stored("Fed"))
        assertFalse(editor.isFinishing)

        shadowOf(editor).clickMenuItem(Menu.FIRST + 1)
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Confirming deletes the stored event and finishes the editor.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Home.settle()
        assertNull(stored("Fed"))
        assertTrue(editor.isFinishing)
    }
}
