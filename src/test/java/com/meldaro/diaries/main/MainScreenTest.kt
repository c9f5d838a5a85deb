/*
 * Drives the main screen under Robolectric. Each test stores profiles and events through the
 * database helper, starts the app with Home.launch, then reads what the lists, the profile
 * carousel, the spinner and the stored preferences show. Section headers are picked out as rows
 * whose last text is the "all" filter label, and titles are read through Home.titles, which
 * scrolls every row into view. Events meant for the first screen are stored before launch. In the
 * profile-switch test, the event stored after launch is read only after the switch has reloaded
 * the list. The last test calls the helper's section queries directly, with no activity.
 */
package com.meldaro.diaries.main

import android.app.Activity
import android.content.Intent
import android.support.design.widget.AppBarLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Spinner
import com.meldaro.diaries.R
import com.meldaro.diaries.Screen
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Event
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.history.HistoryTest
import com.meldaro.diaries.main.Home.at
import com.meldaro.diaries.main.Home.day
import com.meldaro.diaries.main.Home.event
import com.meldaro.diaries.ui.activities.edit.EditEventActivity
import com.meldaro.diaries.ui.activities.edit.EditReminderActivity
import com.meldaro.diaries.ui.list.BasePreferenceFragment
import com.meldaro.diaries.ui.list.FilterFragment
import com.meldaro.diaries.ui.list.MainFragment
import com.meldaro.diaries.ui.navigation.list.RemindersListFragment
import com.meldaro.diaries.ui.navigation.list.TasksFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** J4: the main tab, its section headers, the profile switch and the bottom navigation. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use asks HelperFactory for the helper instead of keeping one captured when
     * the test object is built.
     */
    private val helper get() = HelperFactory.getHelper()

    @Test
    fun mainTabShowsFiveMissedAndUpcomingAndTheHistoryAndAHeaderOpensHistory() {
        // Read before launch, so this relies on the database already holding at least one profile
        // at this point.
        val home = helper.getProfiles()[0]
        val garage = Profile("Garage")
        helper.create(garage, Profile::class.java)
        // Missed on the days before today and upcoming on the days after it, so the history from today on holds the upcoming ones at any hour.
        for (i in 1..7) event(home, EventStatus.Missed, "Missed $i", schedule = day(-i))
        // With i = 1, day(-1) and day(1) fall at noon yesterday and noon tomorrow. The missed
        // events therefore lie wholly before today and the upcoming ones after it, whatever the
        // clock says.
        for (i in 1..7) event(home, EventStatus.Scheduled, "Upcoming $i", schedule = day(i))
        event(home, EventStatus.Completed, "Mowed the lawn", schedule = at(-3), completed = at(-2))
        // Stored under a second profile, so it must be absent from every list checked below, which
        // all follow the first profile.
        event(garage, EventStatus.Scheduled, "Oil change", schedule = at(1))
        val main = Home.launch().get()

        val list = Home.list(main)
        Screen.show(main, "main-sections")
        val all = app.getString(R.string.main_list_filter_all)
        // Each section header row holds two texts, its own name and the "all" label, so filtering
        // on the last text drops every event row. The expected order is missed, upcoming, then
        // history.
        assertEquals(listOf(R.string.main_list_missed, R.string.main_list_upcoming, R.string.main_list_history).map { listOf(app.getString(it), all) },
                Home.rows(list).filter { it.last() == all })
        // The five oldest missed, the five next upcoming, then the history.
        assertEquals((7 downTo 3).map { "Missed $it" } + (1..5).map { "Upcoming $it" } + "Mowed the lawn", Home.titles(list))

        // Home.row scrolls through the list until a row's texts contain the header name, so the
        // tap reaches the header even when it starts off screen.
        Home.row(list, app.getString(R.string.main_list_upcoming)).performClick()
        Home.settle()
        // History: this profile's events from today on, newest first.
        assertTrue(Home.current(main) is FilterFragment)
        // All seven upcoming events come back, farthest first (Upcoming 7 down to Upcoming 1),
        // whereas the main tab capped them at five. The missed events and the Garage event are
        // left out.
        assertEquals((7 downTo 1).map { "Upcoming $it" }, Home.titles(Home.list(main)))
    }

    @Test
    fun carouselAndSpinnerSwitchTheProfileStoreItAndTheListFollows() {
        val home = helper.getProfiles()[0]
        event(home, EventStatus.Scheduled, "Clean the gutters", schedule = at(5))
        val main = Home.launch().get()
        // Launch leaves more than one profile in the database, so a profile other than the first
        // can be found only after it.
        val other = helper.getProfiles().first { it.id != home.id }
        event(other, EventStatus.Scheduled, "Buy notebooks", schedule = at(6))

        val carousel = main.findViewById<RecyclerView>(R.id.profile_switcher)
        (0 until carousel.childCount).map { carousel.getChildAt(it) }.first { Home.texts(it).contains(other.name) }.performClick()
        Home.settle()
        assertEquals(other.id, AppPreferences.getCurrentProfileId(main))
        // Every visible text of every row is flattened together, so the check covers headers and
        // event rows alike.
        var titles = Home.rows(Home.list(main)).flatten()
        assertTrue(titles.contains("Buy notebooks") && !titles.contains("Clean the gutters"))

        // The spinner shows once the bar is collapsed; "All" is offered first, as there are two profiles.
        main.findViewById<AppBarLayout>(R.id.app_bar).setExpanded(false, false)
        Home.settle()
        val spinner = main.findViewById<Spinner>(R.id.users_list_spinner)
        assertEquals(View.VISIBLE, spinner.visibility)
        // The spinner's items are Profile objects. The first is the "all" entry, whose name is the
        // filter label, and the stored profiles follow in the helper's order.
        assertEquals(listOf(app.getString(R.string.main_list_filter_all)) + helper.getProfiles().map { it.name }, (0 until spinner.count).map { (spinner.getItemAtPosition(it) as Profile).name })
        spinner.setSelection(0)
        Home.settle()
        // Choosing the "all" entry stores -1 as the current profile id, and the list then shows
        // the events of both profiles.
        assertEquals(-1L, AppPreferences.getCurrentProfileId(main))
        titles = Home.rows(Home.list(main)).flatten()
        assertTrue(titles.containsAll(listOf("Buy notebooks", "Clean the gutters")))
    }

    @Test
    fun withASingleProfileThereIsNoAllEntry() {
        // A later run: the academic-year profile was made and removed again.
        AppPreferences.putLong(app, "default_tasks_profile_id", 7L)
        // With the preference set to 7 before launch, the app starts as on a later run and ends up
        // with one profile.
        val main = Home.launch().get()
        val spinner = main.findViewById<Spinner>(R.id.users_list_spinner)
        assertEquals(1, spinner.count)
        assertFalse(spinner.isEnabled)
        // With one profile the spinner holds a single entry and is disabled, and the carousel also
        // shows a single item.
        assertEquals(1, main.findViewById<RecyclerView>(R.id.profile_switcher).adapter!!.itemCount)
    }

    @Test
    fun bottomNavigationSwitchesTheTabs() {
        val main = Home.launch().get()
        Home.tab(main, R.id.navigation_tasks)
        assertTrue(Home.current(main) is TasksFragment)
        Home.tab(main, R.id.navigation_reminders)
        assertTrue(Home.current(main) is RemindersListFragment)
        Home.tab(main, R.id.navigation_menu)
        assertTrue(Home.current(main) is BasePreferenceFragment)
        Home.tab(main, R.id.navigation_main)
        assertTrue(Home.current(main) is MainFragment)
        // Four tab switches leave no back-stack entries, so switching tabs replaces the fragment
        // in the container without stacking it.
        assertEquals(0, main.supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun anEventResultWithoutAProfileLeavesTheMainScreenRunning() {
        val main = Home.launch().get()
        // The result arrives with request code 102 and an Event built with no profile; the test
        // asserts only that the activity is not finishing afterwards.
        shadowOf(main).callOnActivityResult(102, Activity.RESULT_OK, Intent().putExtra("entity", Event(status = EventStatus.Completed, text = "Fixed the tap")))
        Home.settle()
        assertFalse(main.isFinishing)
    }

    @Test
    fun addTappedThenAnotherTabWithinTheDelayOpensNoEditor() {
        val main = Home.launch().get()
        // Each list's + starts its editor 280 ms later; a list left before then starts none.
        Home.tab(main, R.id.navigation_reminders)
        // Home.tab settles the looper for two seconds of device time. That is well past the 280 ms
        // delay, so any start still pending when the tab changed would have been recorded.
        main.findViewById<View>(R.id.fab).performClick()
        Home.tab(main, R.id.navigation_tasks)
        main.findViewById<View>(R.id.fab).performClick()
        Home.tab(main, R.id.navigation_reminders)
        // The third + is pressed on whatever screen HistoryTest.openHistory leaves on top, before
        // leaving for Tasks.
        HistoryTest.openHistory(main)
        main.findViewById<View>(R.id.fab).performClick()
        Home.tab(main, R.id.navigation_tasks)
        assertTrue(Home.current(main) is TasksFragment)
        val editors = listOf(EditReminderActivity::class.java.name, EditEventActivity::class.java.name)
        // generateSequence keeps taking started activities until the queue yields null, so every
        // start recorded since launch is checked. An editor class must not be among them.
        assertFalse(generateSequence { shadowOf(main).nextStartedActivityForResult }.any { it.intent.component!!.className in editors })
    }

    @Test
    fun sectionQueriesKeepToStatusTimeProfileAndFive() {
        val home = helper.getProfiles()[0]
        val other = Profile("Garage")
        helper.create(other, Profile::class.java)
        event(home, EventStatus.Scheduled, "soon", schedule = at(1))
        event(home, EventStatus.Deferred, "deferred", schedule = at(2))
        event(home, EventStatus.Completed, "done early", schedule = at(3), completed = at(-1))
        event(home, EventStatus.Missed, "missed", schedule = at(-4))
        event(other, EventStatus.Scheduled, "garage", schedule = at(4))
        for (i in 5..9) event(home, EventStatus.Scheduled, "later $i", schedule = at(i * 10))

        // For the first profile, "soon" (in 1 h) and "deferred" (in 2 h) are included, while the
        // completed, missed and Garage events are not. The "later" events at 50, 60 and 70 h fill
        // out the five, and those at 80 and 90 h fall beyond the limit.
        assertEquals(listOf("soon", "deferred", "later 5", "later 6", "later 7"), helper.getUpcomingEvents(home.id).map { it.text })
        // Profile id -1 spans every profile, so "garage" (in 4 h) takes its place by time. The
        // five become soon, deferred, garage, later 5 and later 6.
        assertEquals(listOf("soon", "deferred", "garage", "later 5", "later 6"), helper.getUpcomingEvents(-1).map { it.text })
        assertEquals(listOf("missed"), helper.getMissedEvents(home.id).map { it.text })
        // The Garage profile has only a scheduled event, so its missed query is empty.
        assertEquals(emptyList<String>(), helper.getMissedEvents(other.id).map { it.text })
    }
}
