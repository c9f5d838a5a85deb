/*
 * Robolectric tests for the History screen. They cover HistoryAdapter's day sections and paging,
 * the filter panel, and moving a completed event to another day. They also call
 * helper.getHistoryEvents directly with an EventFilter and a Pagination. openHistory in the
 * companion object is shared with EditEventTest: it reaches History the way a user does, through
 * the menu tab. Every UI step is followed by Home.settle before the list titles, rows or adapter
 * sections are read.
 */
package com.meldaro.diaries.history

import android.app.DatePickerDialog
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.support.design.widget.AppBarLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.DatePicker
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import com.meldaro.diaries.R
import com.meldaro.diaries.Screen
import com.meldaro.diaries.badge.DateHelper
import com.meldaro.diaries.badge.Pagination
import com.meldaro.diaries.components.adapters.HistoryAdapter
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Category
import com.meldaro.diaries.entities.Event
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.filters.EventFilter
import com.meldaro.diaries.main.Home
import com.meldaro.diaries.main.Home.at
import com.meldaro.diaries.main.Home.day
import com.meldaro.diaries.main.Home.event
import com.meldaro.diaries.main.Home.stored
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.list.FilterFragment
import com.meldaro.diaries.ui.list.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

/** J9: Menu -> History, its date sections, paging and the filter panel. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HistoryTest {

    private val app = RuntimeEnvironment.getApplication()
    private val helper get() = HelperFactory.getHelper()
    private val home get() = helper.getProfiles()[0]

    companion object {
        /** Menu -> History, as a user taps it. */
        fun openHistory(main: MainActivity) {
            // Switches to the menu tab, then finds the TextView carrying the History label among
            // the current fragment's views.
            Home.tab(main, R.id.navigation_menu)
            Home.find(Home.current(main).view!!, TextView::class.java).first { it.text == main.getString(R.string.navigation_history) }
                    .let { (it.parent.parent as View).performClick() }
            Home.settle()
        }
    }

    @Test
    fun historyListsDateSectionsThirtyAPageAndLoadsMoreOnScroll() {
        // Event i is completed 5·i hours ago, so "Done 1" is the newest and "Done 70" is about 350
        // hours back. Several events share each day.
        for (i in 1..70) event(home, EventStatus.Completed, "Done $i", schedule = at(-5 * i), completed = at(-5 * i))
        val main = Home.launch().get()
        openHistory(main)
        assertTrue(Home.current(main) is FilterFragment)
        val list = Home.list(main)
        val adapter = list.adapter as HistoryAdapter
        Screen.show(main, "history")

        // Flattens the sections in map order, so the order of the events is the order the adapter
        // shows.
        fun events() = adapter.getCopyOfSectionsMap().values.flatMap { (it as HistoryAdapter.Section).events }
        // The first page holds exactly the 30 newest events, newest first.
        assertEquals((1..30).map { "Done $it" }, events().map { it.text })
        assertFalse(adapter.isPagingComplete)
        // Every section holds one day, named by its header.
        for (section in adapter.getCopyOfSectionsMap().values.map { it as HistoryAdapter.Section }) {
            // Compares only DAY_OF_YEAR of each completion date. A set of size 1 means the section
            // spans one day.
            assertEquals(1, section.events.map { Calendar.getInstance().apply { time = it.completed }.get(Calendar.DAY_OF_YEAR) }.toSet().size)
        }

        // Seventy events at 30 a page need three pages, 30 + 30 + 10. Four scrolls to the last
        // item give at least the two loads still missing.
        repeat(4) {
            list.scrollToPosition(adapter.itemCount - 1)
            Home.settle()
        }
        assertTrue(adapter.isPagingComplete)
        // Without Pro the ad slots follow the remote limit, 0 here: no ad section, and no event missing.
        assertEquals((1..70).map { "Done $it" }, events().map { it.text })
        // The visible list titles must match the adapter's sections, with nothing dropped.
        assertEquals((1..70).map { "Done $it" }, Home.titles(list))
    }

    @Test
    fun filterPanelClosesOnBackNarrowsByProfileEventsCategoryAndDatesAndResets() {
        val garage = Profile("Garage")
        helper.create(garage, Profile::class.java)
        // cleaning is the first category that is a parent of some other category, and child is one
        // of its children. Both calls throw if no such pair is seeded.
        val cleaning = helper.getCategories().first { c -> helper.getCategories().any { it.parent?.id == c.id } }
        val child = helper.getCategories().first { it.parent?.id == cleaning.id }
        fun done(profile: Profile, text: String, category: Category?, hours: Int) =
                helper.create(Event(profile = profile, category = category, status = EventStatus.Completed, text = text, schedule = at(hours), completed = at(hours)), Event::class.java)
        // These are hours before now. Paid the bills, at 80 hours back, is much older than the
        // rest, which lie 2 to 5 hours back.
        done(home, "Dusted the shelves", child, -2)
        done(home, "Swept the floor", cleaning, -3)
        done(home, "Paid the bills", null, -80)
        done(garage, "Changed the oil", null, -4)
        event(home, EventStatus.Missed, "Water the plants", schedule = at(-5))
        val main = Home.launch().get()
        openHistory(main)
        val list = Home.list(main)
        // Ordered newest first. The missed Water the plants has no completion, so it is dated by
        // its schedule 5 hours back. That places it between Changed the oil at 4 hours and Paid
        // the bills.
        assertEquals(listOf("Dusted the shelves", "Swept the floor", "Changed the oil", "Water the plants", "Paid the bills"), Home.titles(list))

        // The filter icon opens the panel; Back closes it and stays in History.
        val filterIcon = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.filter_button).actionView!!
        val appBar = main.findViewById<AppBarLayout>(R.id.app_bar)
        filterIcon.performClick()
        Home.settle()
        // With the panel open, the app bar is fully expanded at top 0. After Back, it is collapsed
        // to minus its scroll range.
        assertEquals(0, appBar.top)
        main.onBackPressed()
        Home.settle()
        assertTrue(Home.current(main) is FilterFragment)
        assertEquals(-appBar.totalScrollRange, appBar.top)
        filterIcon.performClick()
        Home.settle()
        // Clicking the row whose texts include Garage takes that profile out of the filter, so
        // Changed the oil disappears.
        val profiles = main.findViewById<RecyclerView>(R.id.filter_profiles)
        (0 until profiles.childCount).map { profiles.getChildAt(it) }.first { Home.texts(it).contains("Garage") }.performClick()
        Home.settle()
        assertEquals(listOf("Dusted the shelves", "Swept the floor", "Water the plants", "Paid the bills"), Home.titles(list))

        // The events toggle drops the missed Water the plants, while the completed events stay.
        main.findViewById<View>(R.id.filter_button_events).performClick()
        Home.settle()
        assertEquals(listOf("Dusted the shelves", "Swept the floor", "Paid the bills"), Home.titles(list))

        val categories = main.findViewById<Spinner>(R.id.edit_category)
        // Selecting the parent category also lists the event filed under its child category.
        categories.setSelection((0 until categories.count).first { categories.adapter.getItemId(it) == cleaning.id })
        Home.settle()
        assertEquals(listOf("Dusted the shelves", "Swept the floor"), Home.titles(list))
        // The entry with item id -2 keeps only events without a category. Changed the oil is
        // already excluded by profile, so Paid the bills is all that is left.
        categories.setSelection((0 until categories.count).first { categories.adapter.getItemId(it) == -2L })
        Home.settle()
        assertEquals(listOf("Paid the bills"), Home.titles(list))
        // Position 0 lifts the category filter again before the date tests.
        categories.setSelection(0)
        Home.settle()

        // To: two days ago; then From: the same day, cleared again.
        pickDate(main, R.id.filter_date_to, -2)
        // Only Paid the bills, 80 hours back, falls on or before two days ago.
        assertEquals(listOf("Paid the bills"), Home.titles(list))
        pickDate(main, R.id.filter_date_from, -2)
        // Adding a From date of two days ago on top of that leaves nothing, and the panel's
        // empty-list text appears.
        assertEquals(emptyList<String>(), Home.titles(list))
        assertTrue(Home.texts(main.window.decorView).contains(app.getString(R.string.filter_list_empty)))
        main.findViewById<View>(R.id.filter_date_from).performClick()
        Home.settle()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DatePickerDialog.BUTTON_NEUTRAL).performClick()
        // The neutral button of the From picker clears that date. The label reads not set again,
        // and only the To limit still applies.
        Home.settle()
        assertEquals(app.getString(R.string.main_list_filter_not_set), main.findViewById<TextView>(R.id.filter_date_from).text)
        assertEquals(listOf("Paid the bills"), Home.titles(list))

        // The reset menu item is expected to restore every filter field checked below.
        org.robolectric.Shadows.shadowOf(main).clickMenuItem(R.id.filter_reset)
        Home.settle()
        // After reset, the filter shows both events and reminders, has no From date and no
        // selected category ids, and includes as many profile ids as there are stored profiles.
        with(HistoryAdapter.historyFilter) { assertTrue(events && reminders && from == null && selectedIds.isEmpty() && profileIds.size.toLong() == helper.getProfilesCount()) }
        assertEquals(listOf("Dusted the shelves", "Swept the floor", "Changed the oil", "Water the plants", "Paid the bills"), Home.titles(list))
    }

    @Test
    fun upReturnsToTheMainListAndACompletedEventMovedToADayWithoutASectionIsListedUnderIt() {
        // The schedule and completion fall on different days. Dusted the shelves is placed by its
        // completion, one day back.
        event(home, EventStatus.Completed, "Dusted the shelves", schedule = day(-3), completed = day(-1))
        event(home, EventStatus.Completed, "Swept the floor", schedule = day(-3), completed = day(-3))
        val main = Home.launch().get()
        openHistory(main)
        // Its time changed to a day with no section shown: it is listed under that day.
        Home.openSheet(main, "Dusted the shelves").findViewById<View>(R.id.bottom_sheet_event_defer).performClick()
        Home.settle()
        val dialog = (main.supportFragmentManager.findFragmentByTag("dialog_time") as DialogFragment).dialog as AlertDialog
        val moved = Calendar.getInstance().apply { time = day(-5) }
        Home.find(dialog.window!!.decorView, DatePicker::class.java)[0].updateDate(moved.get(Calendar.YEAR), moved.get(Calendar.MONTH), moved.get(Calendar.DAY_OF_MONTH))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Home.settle()
        assertEquals(day(-5), stored("Dusted the shelves")!!.completed)
        // A header is the start of that day, formatted with the year, which matches the section
        // titles.
        fun header(days: Int) = DateHelper.formatDateWithYear(main, DateHelper.startOfDay(DateHelper.toCalendar(day(days))).time)
        // The one-day-back section is gone, and a new five-days-back section is added after the
        // three-days-back one, holding the moved event.
        assertEquals(listOf(header(-3), "Swept the floor", header(-5), "Dusted the shelves"), Home.rows(Home.list(main)).map { it.last() })

        // The toolbar's up arrow leads back to the main list.
        Home.find(main.findViewById<Toolbar>(R.id.toolbar), ImageButton::class.java)[0].performClick()
        Home.settle()
        assertTrue(Home.current(main) is MainFragment)
    }

    /**
     * Opens the date field's DatePickerDialog, sets it to today plus the given days, and confirms
     * with the positive button.
     */
    private fun pickDate(main: MainActivity, field: Int, days: Int) {
        main.findViewById<View>(field).performClick()
        Home.settle()
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, days) }
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        Home.settle()
    }

    @Test
    fun historyQueryDatesAnEventByItsCompletionElseItsScheduleAndPages() {
        // Scheduled long ago but completed an hour ago: it falls within the last 24 hours.
        helper.create(Event(profile = home, status = EventStatus.Completed, text = "late", schedule = at(-200), completed = at(-1)), Event::class.java)
        event(home, EventStatus.Missed, "missed", schedule = at(-30))
        event(home, EventStatus.Deferred, "deferred", schedule = at(-2))
        event(home, EventStatus.WithoutDate, "task")
        // From 24 hours back keeps late, completed 1 hour ago, and deferred, scheduled 2 hours
        // ago. It drops missed at 30 hours back. The undated task is not listed.
        val filter = EventFilter(from = at(-24))
        assertEquals(listOf("late", "deferred"), helper.getHistoryEvents(filter, Pagination()).map { it.text })
        filter.from = null
        filter.reminders = false
        // With no From date but reminders off, the result is deferred then missed, newest first,
        // and late is left out.
        assertEquals(listOf("deferred", "missed"), helper.getHistoryEvents(filter, Pagination()).map { it.text })
        filter.reminders = true
        // With reminders back on, this Pagination yields only missed.
        assertEquals(listOf("missed"), helper.getHistoryEvents(filter, Pagination(1, 2)).map { it.text })
    }
}
