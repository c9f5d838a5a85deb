/*
 * Robolectric tests of sharing the app, once from the menu's share screen and once from the share
 * prompt dialog. Both paths end in checkShare. It takes the next started activity recorded on
 * MainActivity, unwraps the send intent from the chooser, and checks the text, subject, content
 * URI, read grant and the image written to the cache dir. The @Before hook clears the support
 * FileProvider's static root cache, so each test resolves the URI against its own data dir. The
 * first test also checks that only the first share adds the preinstalled tasks beyond the first
 * five.
 */
package com.meldaro.diaries.menu

import android.content.Intent
import android.net.Uri
import android.support.v4.content.FileProvider
import android.view.View
import com.meldaro.diaries.R
import com.meldaro.diaries.Screen
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.badge.DiaryUtils
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Event
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.main.Home
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.dialogs.ShareDialogFragment
import com.meldaro.diaries.ui.menu.ShareFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun freshFileProvider() {
        // Each test has its own data dir, while the support FileProvider keeps the roots it read first in a static cache
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * The text of every Event whose status is WithoutDate, in the order the helper returns them,
     * so comparing it with the resource array also checks that tasks were added in array order.
     */
    private fun tasks() = HelperFactory.getHelper().getAll(Event::class.java).filter { it.status == EventStatus.WithoutDate }.map { it.text }

    /** The share the chooser offers: text, subject and the cached image through the FileProvider. */
    private fun checkShare(main: MainActivity) {
        // nextStartedActivity pops the oldest recorded start, so each checkShare call uses up
        // exactly one chooser; the first test calls it once per click.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the real send intent in EXTRA_INTENT; the !! makes the test fail at
        // once if it is missing.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        assertEquals("Keep your home in order with this housekeeping diary:\nhttps://play.google.com/store/apps/details?id=${app.packageName}",
                send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Housekeeping plan for ${DiaryUtils.getAcademicYear()}", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(Uri.parse("content://${app.packageName}.file.provider/cache/share.png"), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        // Without this grant the receiving app could not open the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // A PNG file begins with one byte followed by the letters "PNG", so three characters from
        // offset 1 show the image was really written as PNG and not just created.
        assertEquals("PNG", String(File(app.cacheDir, "share.png").readBytes(), 1, 3))
    }

    @Test
    fun shareSendsTheTextAndImageAndTheFirstShareAddsTheSeasonalTasks() {
        val main = Menu.open()
        val preinstalled = app.resources.getStringArray(R.array.preinstalled_tasks).toList()
        // After the first run the first five preinstalled tasks are there
        assertEquals(preinstalled.take(5), tasks())

        val share = Menu.tap(main, R.string.key_menu_share) as ShareFragment
        assertTrue(Screen.show(main, "share").contains(app.getString(R.string.share_dialog, DiaryUtils.getAcademicYear())))
        share.view!!.findViewById<View>(R.id.share_button).performClick()
        Home.settle()
        checkShare(main)
        assertTrue(AppPreferences.isShared(app))
        // The first share has added the rest of the array after the first five, so the list now
        // equals the whole array.
        assertEquals(preinstalled, tasks())

        // Only the first share adds them
        share.view!!.findViewById<View>(R.id.share_button).performClick()
        Home.settle()
        checkShare(main)
        // The list is unchanged because isShared was already true before this second share.
        assertEquals(preinstalled, tasks())
    }

    @Test
    fun theSharePromptSharesTheApp() {
        val main = Home.launch().get()
        // As the task list shows it on every tenth completed task
        ShareDialogFragment().show(main.supportFragmentManager, ShareDialogFragment::class.java.name)
        Home.settle()
        // Looked up by the same tag it was shown with; dialog is non-null only once settle has let
        // the fragment create it.
        val dialog = (main.supportFragmentManager.findFragmentByTag(ShareDialogFragment::class.java.name) as ShareDialogFragment).dialog!!
        assertTrue(Home.texts(dialog.window!!.decorView).contains(app.getString(R.string.share_dialog, DiaryUtils.getAcademicYear())))
        dialog.findViewById<View>(R.id.dialog_share_button).performClick()
        Home.settle()
        // Tapping the button dismisses the dialog and starts the same share that checkShare reads
        // next.
        assertFalse(dialog.isShowing)
        checkShare(main)
        assertTrue(AppPreferences.isShared(app))
    }
}
