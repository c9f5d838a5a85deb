package com.meldaro.diaries.main

import android.support.design.widget.BottomNavigationView
import android.view.Menu
import android.view.View
import android.widget.EditText
import com.meldaro.diaries.R
import com.meldaro.diaries.Screen
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.activities.edit.EditEventActivity
import com.meldaro.diaries.ui.activities.edit.EditReminderActivity
import com.meldaro.diaries.ui.navigation.list.TasksFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity

/** The bottom bar's Add item opens the add choices. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AddMenuTest {

    private lateinit var main: MainActivity
    /**
     * The backdrop behind the add choices; its visibility tells whether the menu is open.
     */
    private val menu get() = main.findViewById<View>(R.id.add_menu_background)
    /**
     * The id of the highlighted bottom-bar item.
     */
    private val selected get() = main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId

    /** Taps Add, then the choice with this label; returns the editor it started. */
    private fun choose(label: Int): ShadowActivity.IntentForResult {
        Home.tab(main, R.id.navigation_add)
        // Tapping Add opens the choices without starting anything.
        assertEquals(View.VISIBLE, menu.visibility)
        Home.textView(main, main.getString(label)).performClick()
        Home.settle()
        assertEquals(View.GONE, menu.visibility)
        return shadowOf(main).nextStartedActivityForResult
    }

    @Test
    fun addOpensTheChoicesWhichStartTheEditorsAndBackOrABackgroundTapCloseIt() {
        main = Home.launch().get()
        Home.tab(main, R.id.navigation_add)
        Screen.show(main, "add-menu")
        // The Add item is never highlighted: the tab below the menu stays selected.
        assertEquals(R.id.navigation_main, selected)

        val reminder = choose(R.string.activity_reminder_new)
        assertEquals(EditReminderActivity::class.java.name, reminder.intent.component!!.className)
        // A reminder editor is opened with add_task false and request code 103.
        assertEquals(false to 103, reminder.intent.getBooleanExtra("add_task", false) to reminder.requestCode)
        // History's + starts it from its fragment, so the request code carries the fragment's index.
        val event = choose(R.string.activity_event_new)
        // The support library packs the fragment's index into the upper bits of the request code.
        // For index 0 that gives (1 shl 16) + 103 = 65639, and the mask keeps 103.
        assertEquals(EditEventActivity::class.java.name to 103, event.intent.component!!.className to (event.requestCode and 0xffff))

        // A saved task lands as the Tasks tab's +: the Tasks tab opens and lists it.
        val task = choose(R.string.activity_task_new)
        // The task editor is the reminder editor with add_task set to true.
        assertEquals(true to 103, task.intent.getBooleanExtra("add_task", false) to task.requestCode)
        // The editor is run on the very intent main started, then saved through its first menu
        // item.
        val editor = Robolectric.buildActivity(EditReminderActivity::class.java, task.intent).setup().get()
        editor.findViewById<EditText>(R.id.edit_title).setText("Sort the mail")
        shadowOf(editor).clickMenuItem(Menu.FIRST)
        // Hands the editor's result back to main as if the editor had finished.
        shadowOf(main).receiveResult(task.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        Home.settle()
        assertTrue(Home.current(main) is TasksFragment)
        assertEquals(R.id.navigation_tasks, selected)
        assertEquals(listOf("Sort the mail"), Home.titles(Home.list(main)))

        // Back, then a tap beside the choices, each close the menu and leave Tasks selected.
        Home.tab(main, R.id.navigation_add)
        main.onBackPressed()
        Home.settle()
        assertEquals(View.GONE to R.id.navigation_tasks, menu.visibility to selected)
        assertTrue(Home.current(main) is TasksFragment)
        Home.tab(main, R.id.navigation_add)
        assertEquals(View.VISIBLE to R.id.navigation_tasks, menu.visibility to selected)
        // The tap lands on the backdrop itself, beside the choices.
        menu.performClick()
        Home.settle()
        assertEquals(View.GONE to R.id.navigation_tasks, menu.visibility to selected)
        assertTrue(Home.current(main) is TasksFragment)
    }
}
