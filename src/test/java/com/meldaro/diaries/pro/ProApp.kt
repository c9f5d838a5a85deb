package com.meldaro.diaries.pro

import android.os.AsyncTask
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.vending.billing.StoreBillingService
import com.meldaro.diaries.Store
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.ui.activities.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** Starts the main screen as a launcher tap does, past the tutorial, and waits for its start-up work. */
object ProApp {

    /**
     * A getter, not a stored value: Robolectric makes a new application for each test, and a value
     * kept in this object would outlive the first one.
     */
    val app get() = RuntimeEnvironment.getApplication()

    fun launch(withStore: Boolean = true): ActivityController<MainActivity> {
        if (withStore) Store.install()
        AppPreferences.setTutorialShown(app)
        // The first start (the tutorial) made the database on the main thread, as on a phone.
        HelperFactory.getHelper().getProfilesCount()
        // The package's launch intent, so the main screen starts as it does from a launcher tap.
        val controller = Robolectric.buildActivity(MainActivity::class.java,
                app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        // The start-up work (the billing check, the default tasks) runs off the main thread and
        // posts back, so the screen is not ready until the pool and the looper are both quiet.
        settle()
        return controller
    }

    /**
     * Only screens opened by [start] are kept here; a controller from [launch] stays with its
     * caller.
     */
    private val started = mutableListOf<ActivityController<MainActivity>>()

    /** Closes the main screens [start] opened before (the user left the app), then launches it again. */
    fun start(withStore: Boolean = true): MainActivity {
        closeScreens()
        return launch(withStore).also { started.add(it) }.get()
    }

    private fun closeScreens() {
        // Pause, stop, destroy: the lifecycle order a leaving user causes.
        started.forEach { it.pause().stop().destroy() }
        started.clear()
    }

    /** For @After: closes what [start] opened and takes back a purchase a test made in the store. */
    fun closeAll() {
        closeScreens()
        StoreBillingService.setPurchased("pro_version", false)
    }

    /** Runs the main looper until it and the AsyncTask pool (the billing check, the default tasks) are idle. */
    fun settle() {
        val pool = AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor
        var quiet = 0
        // At most 500 rounds of about 10 ms, so roughly 5 seconds; if it never goes quiet, it
        // returns without failing.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            // Three times in a row: a task handed to a new pool thread is neither queued nor active for a moment.
            quiet = if (pool.activeCount == 0 && pool.queue.isEmpty() && shadowOf(Looper.getMainLooper()).isIdle) quiet + 1 else 0
            if (quiet == 3) return
            Thread.sleep(10)
        }
    }

    /** Clicks the shown view whose text is [text], or the nearest clickable view holding it. */
    fun click(root: View, text: String) {
        var view: View? = find(root, text) ?: throw AssertionError("No view shows \"$text\"")
        // Climbs to the nearest clickable parent; with none, view ends null and the `!!` below
        // throws.
        while (view != null && !view.isClickable) view = view.parent as? View
        view!!.performClick()
        settle()
    }

    private fun find(view: View, text: String): View? {
        // Hidden views and everything under them are skipped, so text on a screen behind does not
        // match. The first match in depth-first order wins.
        if (!view.isShown) return null
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), text)?.let { return it }
        return null
    }
}
