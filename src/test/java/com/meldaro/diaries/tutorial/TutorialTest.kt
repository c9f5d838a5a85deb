/*
 * Robolectric tests of the first-run tutorial. startTutorial opens MainActivity from the launcher
 * intent, follows the activity it starts into TutorialActivity2, and records the id of the one
 * profile that exists at that point. The helpers click a view and then call settle(), and row()
 * scrolls a row into view before reading it. After the clicks, each test checks the stored
 * profiles, reminders, events and preferences. ProApp.closeAll runs after every test.
 */
package com.meldaro.diaries.tutorial

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Spinner
import android.widget.EditText
import com.android.vending.billing.StoreBillingService
import com.meldaro.diaries.R
import com.meldaro.diaries.Screen
import com.meldaro.diaries.Store
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.badge.DiaryUtils
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Event
import com.meldaro.diaries.entities.Reminder
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.entities.enums.ProfileType
import com.meldaro.diaries.pro.ProApp
import com.meldaro.diaries.pro.ProApp.settle
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.activities.tutorial.TutorialActivity2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TutorialTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Read again on each use through get(), not stored when the test class is created.
     */
    private val helper get() = HelperFactory.getHelper()
    /**
     * Stays 0 in tests that build the tutorial without startTutorial.
     */
    private var seededProfileId = 0L

    @After
    fun close() = ProApp.closeAll()

    /** First start as a launcher tap does it: the main screen hands over to the tutorial. */
    private fun startTutorial(): TutorialActivity2 {
        Store.install()
        val main = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        // single() fails the test unless the first main screen left exactly one profile.
        seededProfileId = helper.getProfiles().single().id
        // Takes the next intent the shadow recorded; if no activity was started, the !! on its
        // component fails the test.
        val next = shadowOf(main).nextStartedActivity
        assertEquals(TutorialActivity2::class.java.name, next.component!!.className)
        // The tutorial is built from that same intent, so any extras MainActivity put on it reach
        // it.
        return Robolectric.buildActivity(TutorialActivity2::class.java, next).setup().get()
    }

    private fun click(view: View) {
        view.performClick()
        settle()
    }

    private fun next(tutorial: TutorialActivity2) = click(tutorial.findViewById(R.id.tutorial_button_next))

    private fun row(tutorial: TutorialActivity2, position: Int): View {
        val list = tutorial.findViewById<RecyclerView>(R.id.tutorial_profiles_list)
        // A RecyclerView only has holders for laid-out rows, so the row is scrolled in first; for
        // an unbound position, findViewHolderForAdapterPosition gives null and the !! fails the
        // test.
        list.scrollToPosition(position)
        settle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The pool can look idle for a moment before it takes a task on: settles until [done] holds. */
    private fun settleUntil(done: () -> Boolean) {
        // done() is checked before each pause, so the helper returns at once if it already holds;
        // otherwise it gives up after 500 rounds of 10 ms sleeps, about 5 s plus settling.
        repeat(500) { if (done()) return; Thread.sleep(10); settle() }
        throw AssertionError("Still waiting for the app's background work")
    }

    /**
     * Counts adapter items, so rows scrolled out of view still count.
     */
    private fun rows(tutorial: TutorialActivity2) = tutorial.findViewById<RecyclerView>(R.id.tutorial_profiles_list).adapter!!.itemCount

    /** Saves with the last page's Next and returns the screen the tutorial opened. */
    private fun finish(tutorial: TutorialActivity2): String {
        // Both callers are on the profiles page: the first Next reaches the last page and the
        // second saves.
        next(tutorial)
        next(tutorial)
        // Waits until the tutorial has called finish(); the database checks after this depend on
        // that.
        settleUntil { tutorial.isFinishing }
        assertTrue(AppPreferences.isTutorialShown(app))
        return shadowOf(tutorial).nextStartedActivity.component!!.className
    }

    @Test
    fun firstRunNamesProfilesSavesThemAndOpensTheMainScreen() {
        val tutorial = startTutorial()
        next(tutorial)
        click(row(tutorial, 0).findViewById(R.id.profile_type_1))
        // The row is fetched again rather than kept, because the click before this may have
        // rebound it.
        row(tutorial, 0).findViewById<EditText>(R.id.tutorial_profile_name).setText("Our flat")
        click(tutorial.findViewById(R.id.tutorial_profiles_add))
        // Row 1 keeps a blank name, yet it is expected back as "Garden", the name of the type
        // picked here.
        click(row(tutorial, 1).findViewById(R.id.profile_type_5))
        Screen.show(tutorial, "tutorial-two-profiles")

        assertEquals(MainActivity::class.java.name, finish(tutorial))
        val profiles = helper.getProfiles()
        // Profiles come back in row order, each with the name and type set in its row.
        assertEquals(listOf("Our flat" to ProfileType.Flat, "Garden" to ProfileType.Garden), profiles.map { it.name to it.type })
        // The profile present before the tutorial is not kept.
        assertFalse(profiles.any { it.id == seededProfileId })
        assertEquals(profiles[0].id, AppPreferences.getCurrentProfileId(app))
        // Each profile gets an avatar file in filesDir named "ava_" plus its id, and that same
        // name is stored on the profile.
        profiles.forEach { assertTrue(File(app.filesDir, "ava_" + it.id).exists() && it.avatar == "ava_" + it.id) }

        val reminders = helper.getDao(Reminder::class.java).queryForAll()
        // The type decides the reminders: four for Flat and two for Garden. Because groupBy keeps
        // query order, their order is checked too.
        assertEquals(mapOf(profiles[0].id to listOf("Wipe the dust", "Wash the floor", "Water the flowers", "Pay the bills"),
                profiles[1].id to listOf("Water the flowers", "Cut the lawn")),
                reminders.groupBy({ it.profile!!.id }, { it.text }))
        assertFalse(reminders.any { it.showAlarm })
        val events = helper.getDao(Event::class.java).queryForAll()
        // Every reminder has at least one event, and every event points to one of these reminders.
        assertEquals(reminders.map { it.id }.toSet(), events.map { it.reminder!!.id }.toSet())
        // single() also fails if an event's reminder id is missing or found twice.
        assertTrue(events.all { event -> event.profile!!.id == reminders.single { it.id == event.reminder!!.id }.profile!!.id })
    }

    @Test
    fun theLastRowStaysTwoRowsNeedProAndABlankNameTakesTheDefault() {
        val tutorial = startTutorial()
        next(tutorial)
        val add = tutorial.findViewById<View>(R.id.tutorial_profiles_add)
        // With one row, its remove button is hidden.
        val remove = row(tutorial, 0).findViewById<View>(R.id.tutorial_profile_remove)
        assertEquals(View.GONE, remove.visibility)
        // performClick runs even on a GONE view, so this checks that the last row cannot be
        // removed this way.
        click(remove)
        assertEquals(1, rows(tutorial))

        click(add)
        assertEquals(2, rows(tutorial))
        // Without the pro purchase, adding stops at two rows.
        assertFalse(add.isEnabled)
        click(row(tutorial, 1).findViewById(R.id.tutorial_profile_remove))
        assertEquals(1, rows(tutorial))
        assertTrue(add.isEnabled)

        assertEquals(MainActivity::class.java.name, finish(tutorial))
        val saved = helper.getProfiles().single()
        // A blank name with no type picked gives the default name and type Other, and no
        // reminders.
        assertEquals(app.getString(R.string.default_profile_name), saved.name)
        assertEquals(ProfileType.Other, saved.type)
        assertTrue(saved.id != seededProfileId)
        assertEquals(0L, helper.getDao(Reminder::class.java).countOf())
    }

    @Test
    fun withProBoughtTheAddButtonStaysOnPastTwoRows() {
        // Marks the product as bought in the billing stub before ProApp starts, so the purchase
        // check that follows sees it.
        StoreBillingService.setPurchased("pro_version", true)
        ProApp.start()
        assertTrue(AppPreferences.isPurchased(app))
        // Built directly rather than through MainActivity, so seededProfileId is not used here.
        val tutorial = Robolectric.buildActivity(TutorialActivity2::class.java).setup().get()
        next(tutorial)
        val add = tutorial.findViewById<View>(R.id.tutorial_profiles_add)
        click(add)
        click(add)
        assertEquals(3, rows(tutorial))
        assertTrue(add.isEnabled)
    }

    @Test
    fun afterTheTutorialTheFirstMainScreenCreatesTheDefaultTasksOnce() {
        val tutorial = startTutorial()
        // Skip leaves the tutorial without stepping through its pages, yet still marks it as
        // shown.
        click(tutorial.findViewById(R.id.tutorial_button_skip))
        assertTrue(AppPreferences.isTutorialShown(app))
        val intent = shadowOf(tutorial).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val spinner = main.findViewById<Spinner>(R.id.users_list_spinner)
        // The spinner reaching three entries is taken as the sign that the background work is
        // done.
        settleUntil { spinner.count == 3 }

        val year = DiaryUtils.getAcademicYear().toString()
        // The default tasks go to a profile named after the academic year, and the preference
        // below records its id.
        val profile = helper.getProfiles().single { it.name == year }
        assertEquals(ProfileType.Other, profile.type)
        assertEquals(profile.id, AppPreferences.getLong(app, "default_tasks_profile_id", -1L))
        val tasks = helper.getDao(Event::class.java).queryForAll()
        // Exactly the first five preinstalled tasks are created, in array order, with no date or
        // schedule.
        assertEquals(app.resources.getStringArray(R.array.preinstalled_tasks).take(5), tasks.map { it.text })
        assertTrue(tasks.all { it.status == EventStatus.WithoutDate && it.schedule == null && it.profile!!.id == profile.id })
        assertTrue(Screen.show(main, "default-tasks").contains(year))

        // Starting again must not add a second year profile or repeat the tasks: still two
        // profiles and five events.
        ProApp.start()
        assertEquals(2L, helper.getProfilesCount())
        assertEquals(5L, helper.getDao(Event::class.java).countOf())
    }
}
