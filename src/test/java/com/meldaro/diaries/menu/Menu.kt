package com.meldaro.diaries.menu

import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.preference.PreferenceGroup
import android.view.View
import com.meldaro.diaries.R
import com.meldaro.diaries.main.Home
import com.meldaro.diaries.ui.activities.MainActivity
import com.takisoft.fix.support.v7.preference.PreferenceFragmentCompat
import org.robolectric.Shadows.shadowOf

/** Opens the app's Menu tab as a user does, and taps rows of its preference screens. */
object Menu {

    /** Starts the app after its first run (see [Home.launch]) and taps the Menu tab. */
    fun open(): MainActivity {
        val main = Home.launch().get()
        Home.tab(main, R.id.navigation_menu)
        return main
    }

    /**
     * The !! fails the test at once when no fragment is in the container.
     */
    fun top(main: MainActivity): Fragment = main.supportFragmentManager.findFragmentById(R.id.container)!!

    /** Taps the row of the preference with this key on the screen on top, and returns the new top. */
    fun tap(main: MainActivity, keyResId: Int): Fragment {
        val screen = top(main) as PreferenceFragmentCompat
        val list = screen.listView
        // The row is found by its key string rather than its index, so reordering the screen keeps
        // the tap on the same preference.
        val position = (list.adapter as PreferenceGroup.PreferencePositionCallback).getPreferenceAdapterPosition(main.getString(keyResId))
        list.scrollToPosition(position)
        // A scroll only takes effect on the next layout pass. Measuring and laying out at the
        // current size binds the row's view holder now, so it can be found below.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
        list.layout(list.left, list.top, list.right, list.bottom)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // Runs the click's queued work, such as a fragment transaction, before the new top is
        // read.
        idle()
        return top(main)
    }

    /**
     * Runs everything queued on the paused main looper, which otherwise holds it.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
