package com.meldaro.diaries.tutorial

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.meldaro.diaries.R
import com.meldaro.diaries.Screen
import com.meldaro.diaries.Store
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Event
import com.meldaro.diaries.entities.Reminder
import com.meldaro.diaries.pro.ProApp.settle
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

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TutorialTest {

    private val app = RuntimeEnvironment.getApplication()

    /** First start as a launcher tap does it: the main screen hands over to the tutorial. */
    private fun startTutorial(): TutorialActivity2 {
        Store.install()
        val main = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(TutorialActivity2::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(TutorialActivity2::class.java, next).setup().get()
    }

    private fun next(tutorial: TutorialActivity2) {
        tutorial.findViewById<View>(R.id.tutorial_button_next).performClick()
        settle()
    }

    private fun row(tutorial: TutorialActivity2, position: Int): View {
        val list = tutorial.findViewById<RecyclerView>(R.id.tutorial_profiles_list)
        list.scrollToPosition(position)
        settle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun firstRunNamesProfilesSavesThemAndOpensTheMainScreen() {
        val tutorial = startTutorial()
        next(tutorial)
        Screen.show(tutorial, "tutorial-profiles")

        row(tutorial, 0).findViewById<View>(R.id.profile_type_1).performClick()
        settle()
        row(tutorial, 0).findViewById<EditText>(R.id.tutorial_profile_name).setText("Our flat")
        tutorial.findViewById<View>(R.id.tutorial_profiles_add).performClick()
        settle()
        row(tutorial, 1).findViewById<View>(R.id.profile_type_5).performClick()
        settle()
        Screen.show(tutorial, "tutorial-two-profiles")

        next(tutorial)
        next(tutorial)
        settle()
        val helper = HelperFactory.getHelper()
        val profiles = helper.getProfiles()
        println(profiles.map { it.name + "/" + it.type + "/" + it.avatar })
        println(helper.getDao(Reminder::class.java).queryForAll().map { it.text })
        println(helper.getDao(Event::class.java).countOf())
        assertTrue(AppPreferences.isTutorialShown(app))
        assertEquals(MainActivity::class.java.name, shadowOf(tutorial).nextStartedActivity.component!!.className)
    }
}
