/*
 * Drives the categories list opened from the menu tab: it lists categories with children indented,
 * adds one through the editor with title validation, moves one to another parent and back to the
 * top level, and deletes one. Each editor is built by hand from the intent the main screen
 * started, using Robolectric's activity builder, and saved or deleted through its options menu
 * (Menu.FIRST saves, Menu.FIRST + 1 deletes). The tests expect categories such as Cleaning,
 * Heating and Repairs and maintenance to be present at launch. Results are checked in the database
 * through HelperFactory.
 */
package com.meldaro.diaries.categories

import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.meldaro.diaries.R
import com.meldaro.diaries.Screen
import com.meldaro.diaries.components.adapters.CategoriesAdapter
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Category
import com.meldaro.diaries.entities.Event
import com.meldaro.diaries.entities.Reminder
import com.meldaro.diaries.menu.Menu as AppMenu
import com.meldaro.diaries.pro.ProApp.click
import com.meldaro.diaries.pro.ProApp.launch
import com.meldaro.diaries.pro.ProApp.settle
import com.meldaro.diaries.profiles.Entries
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.activities.edit.EditCategoryActivity
import com.meldaro.diaries.ui.menu.CategoriesFragment
import com.meldaro.diaries.ui.views.NDSpinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CategoriesTest {

    private val app = RuntimeEnvironment.getApplication()
    private val helper get() = HelperFactory.getHelper()
    /**
     * Set by openCategories and used later to pause and resume the main screen.
     */
    private lateinit var controller: ActivityController<MainActivity>

    private fun openCategories(): Pair<MainActivity, CategoriesFragment> {
        controller = launch()
        val main = controller.get()
        main.findViewById<View>(R.id.navigation_menu).performClick()
        settle()
        // Taps the categories entry of the app menu, which returns the fragment it shows.
        return main to AppMenu.tap(main, R.string.key_menu_categories) as CategoriesFragment
    }

    /**
     * single() throws when no category or more than one has the name, so duplicate names fail the
     * test.
     */
    private fun category(name: String) = helper.getCategories().single { it.name == name }

    /** Taps the row showing [name] (scrolled into view) and opens the editor it starts. */
    private fun tapRow(main: MainActivity, fragment: CategoriesFragment, name: String): EditCategoryActivity {
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        val adapter = list.adapter as CategoriesAdapter
        // Scrolls to the adapter position whose category has the name, because a RecyclerView only
        // lays out rows near the visible range.
        list.scrollToPosition((0 until adapter.itemCount).first { (adapter.getItem(it) as CategoriesAdapter.CategorySection).category.name == name })
        settle()
        // Rows show the name with its padding, so the click looks for the padded text.
        click(list, category(name).getNameWithPaddings())
        return Robolectric.buildActivity(EditCategoryActivity::class.java, shadowOf(main).nextStartedActivity).setup().get().also { settle() }
    }

    /**
     * The parent spinner's choices, one name per adapter item.
     */
    private fun parents(edit: EditCategoryActivity): List<String?> {
        val adapter = edit.findViewById<NDSpinner>(R.id.edit_category).adapter as CategoriesAdapter
        return (0 until adapter.count).map { (adapter.getItem(it) as CategoriesAdapter.CategorySection).category.name }
    }

    private fun selectParent(edit: EditCategoryActivity, name: String) {
        val spinner = edit.findViewById<NDSpinner>(R.id.edit_category)
        spinner.setSelection(parents(edit).indexOf(name))
        settle()
    }

    private fun save(edit: EditCategoryActivity) {
        // Menu.FIRST is the editor's save item; Menu.FIRST + 1 is used for delete below.
        shadowOf(edit).clickMenuItem(Menu.FIRST)
        settle()
    }

    @Test
    fun categoriesAreListedAddedAndEdited() {
        val (main, fragment) = openCategories()
        // Child categories are listed after their parent with two leading tabs.
        assertTrue(Screen.show(main, "categories").containsAll(listOf("Cleaning", "\t\tDusting", "\t\tKitchen")))

        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.edit_add, 0)
        settle()
        val edit = Robolectric.buildActivity(EditCategoryActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        settle()
        save(edit)
        // Saving with an empty title puts the required-field error on the title and keeps the
        // editor open.
        assertEquals(app.getString(R.string.error_field_required), edit.findViewById<EditText>(R.id.edit_title).error)
        assertFalse(edit.isFinishing)

        edit.findViewById<EditText>(R.id.edit_title).setText("Boiler")
        selectParent(edit, "Heating")
        edit.findViewById<EditText>(R.id.edit_comment).setText("Service every autumn")
        save(edit)
        assertTrue(edit.isFinishing)
        val boiler = category("Boiler")
        assertEquals("Heating" to "Service every autumn", boiler.parent?.name to boiler.comment)

        // Pauses and resumes the main screen, as returning from the editor does, before the list
        // is searched for Boiler.
        controller.pause().resume()
        settle()

        // Listed under Heating (its row is found by its padded name); it is not offered as its own
        // parent; moving it to the top level is.
        val again = tapRow(main, fragment, "Boiler")
        assertEquals("Boiler", again.findViewById<EditText>(R.id.edit_title).text.toString())
        assertFalse(parents(again).contains("Boiler"))
        // The top-level choice shows the no-parent text between "- " and " -".
        selectParent(again, "- " + app.getString(R.string.edit_category_no_parent) + " -")
        save(again)
        assertNull(category("Boiler").parent)
        // The same id shows the category was updated in place, not recreated.
        assertEquals(boiler.id, category("Boiler").id)
    }

    @Test
    fun deletingACategoryTakesItsEventsAndRemindersAndLiftsItsChildren() {
        val (main, fragment) = openCategories()
        val repairs = category("Repairs and maintenance")
        val heating = category("Heating")
        // Radiators is a child of Heating, so the delete must move it.
        helper.create(Category("Radiators", parent = heating), Category::class.java)
        val profile = helper.getFirstProfile()!!
        // Adds one reminder and its events under Heating; the warning below counts 1 reminder and
        // 2 events.
        Entries.addReminderAndEvent(profile, heating, "Bleed the radiators")
        val eventsBefore = helper.getDao(Event::class.java).countOf()
        // Refreshes the list so the added rows are shown before tapping.
        fragment.onRefresh()
        settle()

        val edit = tapRow(main, fragment, "Heating")
        shadowOf(edit).clickMenuItem(Menu.FIRST + 1)
        settle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The warning text, a blank line, and then one "label: count" line each for reminders and
        // events.
        assertEquals(app.getString(R.string.delete_warning_associated) + "\n\n" + app.getString(R.string.reminders_remain) + ": 1\n"
                + app.getString(R.string.events_remain) + ": 2", message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertTrue(edit.isFinishing)

        assertTrue(helper.getCategories().none { it.name == "Heating" })
        // The child moves up to the deleted category's parent, Repairs and maintenance.
        assertEquals(repairs.id, category("Radiators").parent?.id)
        assertEquals(0L, helper.getDao(Reminder::class.java).countOf())
        // Only the two events tied to Heating are gone; the other events remain.
        assertEquals(eventsBefore - 2, helper.getDao(Event::class.java).countOf())
    }
}
