/*
 * Checks that, once a signed-in Pro user turns on auto and cloud backup, starting the app writes
 * both the local backup file and the Drive app-folder copy when the last backup date is more than
 * a day old, missing or unparsable, and writes neither when it is within a day. It also checks
 * that a failed auto backup shows a snackbar. turnOnAutoBackup sets the switches through the real
 * Settings screen, and startWithLastBackup then relaunches the app with a seeded last date.
 * Preferences persist between launches within a test.
 */
package com.meldaro.diaries.backup

import android.os.Environment
import android.os.Looper
import android.widget.Switch
import com.meldaro.diaries.R
import com.meldaro.diaries.Screen
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.badge.DateHelper
import com.meldaro.diaries.logic.backup.BackupFragment
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import java.util.Date

/** The auto backup a start runs 1 s in, at most once a day (J16), once a Pro user has turned it on (J15). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AutoBackupTest {

    private val app = RuntimeEnvironment.getApplication()
    private val localFile = File(Environment.getExternalStorageDirectory(), "Housekeeping/housekeeping.backup")
    /**
     * The Drive app-folder copy as these tests see it on disk.
     */
    private val driveFile = File(app.filesDir, "drive-appfolder/diaries.db")
    /**
     * Preference key under which the app stores the date of the last successful backup.
     */
    private val lastDateKey = app.getString(R.string.key_backup_last_date)

    @After
    fun close() = closeAll()

    /** A Pro user, signed in, turns on auto and cloud backup in Settings -> Backup. */
    private fun turnOnAutoBackup() {
        // Storage is granted and an account saved before the switches are tapped, so the auto
        // switch asks no permission and the cloud switch opens no sign-in screen.
        grantStorage()
        saveSignedInAccount()
        // launchPro waits until the Pro purchase is recorded, since without it the auto switch
        // opens the purchase screen instead.
        val controller = launchPro()
        val main = openBackup(controller.get())
        main.findViewById<Switch>(R.id.backup_auto).performClick()
        main.findViewById<Switch>(R.id.backup_cloud).performClick()
        idle()
        assertTrue(AppPreferences.isBackupAuto(app))
        assertTrue(AppPreferences.isBackupToCloud(app))
        // The screen is destroyed so every later start in the test is a fresh launch that only
        // reads the saved preferences.
        controller.pause().stop().destroy()
    }

    /**
     * Long arithmetic: 23 hours gives 82,800,000 ms before now, written in the same format that
     * DateHelper.parseDateTime reads back.
     */
    private fun hoursAgo(hours: Long) = DateHelper.formatDateTime(Date(System.currentTimeMillis() - hours * 3600 * 1000))

    /** Starts the app with this last backup date, lets the start-up delay pass and tells whether a backup ran. */
    private fun startWithLastBackup(date: String?): Boolean {
        // Both files are deleted first, so any file found afterwards was written by this start.
        localFile.delete()
        driveFile.delete()
        if (date == null) AppPreferences.removeKey(app, lastDateKey) else AppPreferences.putString(app, lastDateKey, date)
        val controller = launch()
        // Moves the main looper's clock one second on, which makes the delayed start-up backup
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val ran = try {
            waitFor("a backup", 2000) {
                // A backup counts only when both copies exist and the stored date differs from the
                // seeded one; a date equal to the seed means nothing was recorded.
                localFile.isFile && driveFile.isFile && AppPreferences.getString(app, lastDateKey, null) != date
            }
            true
        } catch (e: AssertionError) {
            assertFalse(localFile.exists() || driveFile.exists())
            false
        }
        controller.pause().stop().destroy()
        return ran
    }

    @Test
    fun aStartADayAfterTheLastBackupBacksUpLocallyAndToTheCloudAndOneWithinADayDoesNot() {
        turnOnAutoBackup()
        // Each call seeds its own date: 23 hours ago is within a day and skips the backup, while
        // 25 hours ago is over a day and runs it.
        assertFalse(startWithLastBackup(hoursAgo(23)))
        assertTrue(startWithLastBackup(hoursAgo(25)))
        // The new date must fall within the last 60 s, so the run stored the current time rather
        // than keeping the seeded date.
        assertTrue(DateHelper.parseDateTime(AppPreferences.getString(app, lastDateKey, null))!!.time > System.currentTimeMillis() - 60000)
    }

    @Test
    fun aMissingOrUnparsableLastBackupDateLetsTheAutoBackupRun() {
        turnOnAutoBackup()
        assertTrue(startWithLastBackup(null))
        // "yesterday" cannot be parsed as a date-time, and the unparsable date is treated like a
        // missing one.
        assertTrue(startWithLastBackup("yesterday"))
    }

    @Test
    fun aFailedAutoBackupShowsTheSnackbarWhoseActionOpensBackup() {
        turnOnAutoBackup()
        // A folder where the backup file goes: the local copy cannot be written.
        File(localFile, "in-the-way").apply { parentFile!!.mkdirs() }.writeText("")
        val main = launch().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Exactly one view may show the failure text, which is the snackbar's own message.
        waitFor("the failure snackbar") { shown(main, main.getString(R.string.backup_autobackup_failed)) == 1 }
        Screen.show(main, "auto-backup-failed")
        click(main, main.getString(R.string.common_details))
        // The details action opens the backup screen, found by its class-name tag.
        assertNotNull(main.supportFragmentManager.findFragmentByTag(BackupFragment::class.java.name))
    }
}
