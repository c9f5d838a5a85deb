package com.meldaro.diaries

import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.activities.tutorial.TutorialActivity2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Starts the app as a launcher tap does: the README's start command runs this class. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun launch(): MainActivity {
        Store.install()
        // Asserting the launcher target catches a manifest whose launcher entry points elsewhere.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    @Test
    fun firstStartSeedsTheDatabaseAndOpensTheTutorial() {
        assertTrue(app is DiaryApplication)
        val main = launch()
        val helper = HelperFactory.getHelper()
        assertEquals(1L, helper.getProfilesCount())
        assertTrue(helper.getCategories().size > 10)

        // With no tutorial marked shown, the next activity MainActivity starts is the tutorial.
        val next = shadowOf(main).nextStartedActivity
        assertEquals(TutorialActivity2::class.java.name, next.component!!.className)
        Screen.show(Robolectric.buildActivity(TutorialActivity2::class.java, next).setup().get(), "first-start")
    }

    @Test
    fun laterStartShowsTheMainScreen() {
        // Marked before the launch so MainActivity skips the tutorial hand-off.
        AppPreferences.setTutorialShown(app)
        val main = launch()
        assertTrue(!main.isFinishing)
        val texts = Screen.show(main, "main")
        assertTrue(texts.containsAll(listOf(app.getString(R.string.navigation_main), app.getString(R.string.navigation_reminders))))
    }
}
