package com.meldaro.diaries.main

import android.app.Activity
import android.os.Looper
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.meldaro.diaries.R
import com.meldaro.diaries.Store
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.components.adapters.HistoryAdapter
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Event
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.RegimeController
import com.meldaro.diaries.entities.Reminder
import com.meldaro.diaries.entities.ReminderTime
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.ui.activities.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.time.Duration
import java.util.Calendar
import java.util.Date

/** Starts the main screen after the first run and reads what its lists show. */
object Home {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * AsyncTasks run at once on the calling thread, so pages and saves land in order. The History
     * filter, shared for the life of the process, starts as a new process has it.
     */
    fun launch(): ActivityController<MainActivity> {
        // Every AsyncTask runs inline, before execute returns.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        // With the tutorial marked as shown, launch goes straight to the main screen.
        AppPreferences.setTutorialShown(app)
        Store.install()
        // Starts the activity from the launcher intent, as a tap on the app icon would.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle()
        // Tests share one process, so without this a filter left by an earlier test would carry
        // into the next.
        HistoryAdapter.historyFilter.reset()
        return controller
    }

    /** Runs the main looper for two seconds of device time, letting background inflation finish. */
    fun settle() {
        // 20 rounds of 100 ms give 2 s of looper time. The 10 ms real sleeps let background
        // threads move on in between.
        repeat(20) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /**
     * Can cross midnight, so the calendar day of the result depends on when the test runs.
     */
    fun at(hoursFromNow: Int): Date = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, hoursFromNow) }.time

    /** The given hour of the day that many calendar days from today, whatever the hour the test runs at. */
    fun day(daysFromToday: Int, hour: Int = 12): Date = Calendar.getInstance().apply {
        // The day is shifted first, then the hour and lower fields are fixed.
        add(Calendar.DAY_OF_MONTH, daysFromToday)
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.time

    /** A stored reminder running from 100 hours ago to 200 hours on, with no events of its own yet. */
    fun reminder(profile: Profile, text: String): Reminder {
        val helper = HelperFactory.getHelper()
        val time = ReminderTime()
        // The time and regime are stored before the reminder that refers to them.
        helper.create(time, ReminderTime::class.java)
        val regime = RegimeController(reminderTime = time)
        helper.create(regime, RegimeController::class.java)
        val reminder = Reminder(profile = profile, text = text, startDate = at(-100), completeDate = at(200), regimeController = regime, autoProlong = false)
        helper.create(reminder, Reminder::class.java)
        return reminder
    }

    fun event(profile: Profile, status: EventStatus, text: String, schedule: Date? = null, completed: Date? = null, position: Int = 0): Event {
        val event = Event(profile = profile, status = status, text = text, schedule = schedule, completed = completed, position = position)
        HelperFactory.getHelper().create(event, Event::class.java)
        return event
    }

    /**
     * Read from the database each time, so it shows saved changes. Returns null if no event has
     * this text.
     */
    fun stored(text: String): Event? = HelperFactory.getHelper().getAll(Event::class.java).firstOrNull { it.text == text }

    /**
     * Throws if the container holds no fragment.
     */
    fun current(activity: MainActivity): Fragment = activity.supportFragmentManager.findFragmentById(R.id.container)!!

    /** The list of the fragment on top (the main tab's own list when nothing covers it). */
    fun list(activity: MainActivity): RecyclerView =
            current(activity).view!!.findViewById(R.id.recycler_view) ?: activity.findViewById(R.id.main_recycler_view)

    /** Texts of every row, scrolling the list through so rows off screen are read too. */
    fun rows(list: RecyclerView): List<List<String>> =
            (0 until list.adapter!!.itemCount).map { texts(rowAt(list, it)) }

    /**
     * Measures and lays out by hand at the list's current size, so the holder for position exists
     * without waiting for a frame.
     */
    private fun rowAt(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
        list.layout(list.left, list.top, list.right, list.bottom)
        // Throws if the row is not bound after that layout.
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Titles of the event rows, in list order. */
    fun titles(list: RecyclerView): List<String> =
            (0 until list.adapter!!.itemCount).mapNotNull { rowAt(list, it).findViewById<TextView>(R.id.event_text)?.text?.toString() }

    /** The row (event or header) showing this text, scrolled onto the screen. */
    fun row(list: RecyclerView, text: String): View =
            (0 until list.adapter!!.itemCount).asSequence().map { rowAt(list, it) }.first { texts(it).contains(text) }

    /** Taps the row and returns the event sheet it opens. */
    fun openSheet(activity: MainActivity, title: String): View {
        row(list(activity), title).performClick()
        settle()
        val sheet = activity.supportFragmentManager.findFragmentByTag("com.meldaro.diaries.fragment_dialog") as BottomSheetDialogFragment
        // Throws if the sheet was not opened under this tag.
        return sheet.dialog!!.window!!.decorView
    }

    fun tab(activity: MainActivity, itemId: Int) {
        activity.findViewById<View>(itemId).performClick()
        settle()
    }

    fun texts(view: View, out: MutableList<String> = mutableListOf()): List<String> {
        // Hidden and gone views are skipped together with everything inside them.
        if (view.visibility != View.VISIBLE) return out
        // Blank texts are left out.
        if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
        return out
    }

    fun <T : View> find(view: View, type: Class<T>, out: MutableList<T> = mutableListOf()): List<T> {
        // The walk is depth first and includes the view it starts from.
        if (type.isInstance(view)) out.add(type.cast(view))
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type, out)
        return out
    }

    /**
     * Only the first shown view whose text matches exactly; it throws if none does.
     */
    fun textView(activity: Activity, text: String): TextView = find(activity.window.decorView, TextView::class.java).first { it.isShown && it.text == text }
}
