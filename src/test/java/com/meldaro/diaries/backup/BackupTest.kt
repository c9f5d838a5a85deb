/*
 * Drives Settings -> Backup through its real views and checks the files, preferences and dialogs
 * that result. It covers creating a local backup, restoring a deleted reminder, failed restores,
 * the cloud switch's sign-in and sign-out, a backup to the Drive app folder, deleting backups,
 * sharing through the file provider, and the auto switch's permission and Pro rules. A restore
 * always passes through the same steps: the restore button opens a sheet tagged fragment_dialog, a
 * row opens a confirmation dialog, and the positive button starts the restore, which finishes
 * MainActivity and restarts it. Helpers shared with the other backup tests launch the app and wait
 * on the main looper. After each test, closeAll clears the purchase and the sign-in.
 */
package com.meldaro.diaries.backup

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Switch
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.meldaro.diaries.R
import com.meldaro.diaries.Screen
import com.meldaro.diaries.Store
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Reminder
import com.meldaro.diaries.logic.backup.BackupDeleteFragment
import com.meldaro.diaries.logic.backup.BackupFragment
import com.meldaro.diaries.logic.backup.BackupManager
import com.meldaro.diaries.logic.backup.ImportResult
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.purchase.PurchaseFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Settings -> Backup: create, restore, delete, share, the cloud switch and the Pro-only auto switch (J15). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackupTest {

    /**
     * The local backup path, the same one AutoBackupTest checks; createBackup waits on it.
     */
    private val localFile = File(Environment.getExternalStorageDirectory(), "Housekeeping/housekeeping.backup")

    /**
     * Clears the Pro purchase and signs out, so no test inherits the previous one's account.
     */
    @After
    fun close() = closeAll()

    /**
     * Reads reminders straight from the database, so the check holds whatever screen is showing.
     */
    private fun reminderTexts() = HelperFactory.getHelper().getAll(Reminder::class.java).map { it.text }

    /**
     * Returns the Dialog of the dialog fragment with that tag; the cast throws when no such
     * fragment exists.
     */
    private fun sheet(main: MainActivity, tag: String) =
            (main.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog

    /** Taps the positive button of the confirmation dialog. */
    private fun confirm(): String {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The message is read before the click, because the positive button dismisses the dialog.
        val message = dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        return message
    }

    /** The restore finishes the screen and starts it again with its own intent, as the user sees it reopen. */
    private fun reopened(main: MainActivity): MainActivity {
        // The restore runs off the main thread, so the test waits for it to finish the screen.
        waitFor("the screen to restart") { main.isFinishing }
        val again = shadowOf(main).nextStartedActivity
        assertEquals(MainActivity::class.java.name, again.component!!.className)
        // The restart intent must carry FLAG_ACTIVITY_NO_ANIMATION, so the screen reopens without
        // a transition.
        assertTrue(again.flags and Intent.FLAG_ACTIVITY_NO_ANIMATION != 0)
        // Builds a new MainActivity from that intent, because Robolectric does not start
        // activities by itself.
        return start(again).get()
    }

    private fun createBackup(main: MainActivity) {
        main.findViewById<View>(R.id.backup_create).performClick()
        // The create step counts as finished only when the file exists and the create button is
        // enabled again.
        waitFor("the local backup") { localFile.isFile && main.findViewById<View>(R.id.backup_create).isEnabled }
    }

    @Test
    fun backupThenRestoreBringsBackADeletedReminder() {
        grantStorage()
        val main = openBackup(launch().get())
        addReminder("Clean the gutters")
        // Before any backup exists, the screen shows the "no local backup" text.
        assertTrue(Screen.show(main, "backup-empty").contains(main.getString(R.string.backup_no_local)))
        createBackup(main)
        val saved = AppPreferences.getString(main, main.getString(R.string.key_backup_last_date), null)
        assertNotNull(saved)
        val texts = Screen.show(main, "backup-created")
        assertTrue(texts.contains(main.getString(R.string.backup_local)))
        // One line shows the saved last date followed by the backup path.
        assertTrue(texts.any { it.startsWith(saved!!) && it.endsWith(localFile.path) })

        val helper = HelperFactory.getHelper()
        // The reminder is deleted through the database helper, so only the restore can bring it
        // back.
        helper.deleteReminder(helper.getAll(Reminder::class.java).first { it.text == "Clean the gutters" })
        assertFalse(reminderTexts().contains("Clean the gutters"))

        main.findViewById<View>(R.id.backup_restore).performClick()
        idle()
        sheet(main, "com.meldaro.diaries.fragment_dialog").findViewById<View>(R.id.backup_restore_local).performClick()
        idle()
        // The restore confirmation must show the import warning.
        assertEquals(main.getString(R.string.backup_import_dialog_message), confirm())
        val again = reopened(main)
        assertTrue(reminderTexts().contains("Clean the gutters"))
        // After the restart, the reopened screen shows the main navigation tab.
        assertTrue(Screen.show(again, "backup-restored").contains(again.getString(R.string.navigation_main)))
    }

    @Test
    fun aRestoreThatFindsNoBackupOrCannotReadTheFileSaysSo() {
        grantStorage()
        val main = openBackup(launch().get())
        main.findViewById<View>(R.id.backup_restore).performClick()
        idle()
        sheet(main, "com.meldaro.diaries.fragment_dialog").findViewById<View>(R.id.backup_restore_local).performClick()
        idle()
        confirm()
        // Two views show the text: the screen's own label and a snackbar repeating it.
        assertEquals(2, shown(main, main.getString(R.string.backup_no_local)))

        main.findViewById<View>(R.id.backup_restore).performClick()
        idle()
        // The select row opens a system file picker once the user confirms.
        sheet(main, "com.meldaro.diaries.fragment_dialog").findViewById<View>(R.id.backup_restore_select).performClick()
        idle()
        confirm()
        val picker = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.action)
        // The picker is a chooser wrapping an ACTION_GET_CONTENT intent.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        // Points at a file in the cache directory that does not exist, so the restore cannot read
        // it.
        val missing = Uri.fromFile(File(main.cacheDir, "gone.backup"))
        // Hands the picker's RESULT_OK with that URI to the activity's result handling.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(missing))
        waitFor("the restore to fail") { shown(main, main.getString(R.string.backup_restore_failed)) == 1 }
        Screen.show(main, "restore-failed")
        assertFalse(main.isFinishing)
        // A failed restore leaves the screen open and the existing database with its profiles in
        // place.
        assertTrue(HelperFactory.getHelper().getProfilesCount() > 0)
    }

    @Test
    fun theRestoreCallbackHearsAFailedAndASuccessfulRestore() {
        grantStorage()
        val main = openBackup(launch().get())
        createBackup(main)
        val fragment = main.supportFragmentManager.findFragmentByTag(BackupFragment::class.java.name) as BackupFragment
        // A BackupManager built directly over the shown fragment tests the callback without going
        // through the UI.
        val manager = BackupManager(fragment, main.applicationContext)
        val results = mutableListOf<ImportResult>()
        val callback = object : BackupManager.RestoreCallback {
            override fun onRestoreResult(result: ImportResult) { results.add(result) }
        }
        manager.restoreFromUri(Uri.fromFile(File(main.cacheDir, "gone.backup")), callback)
        // Whole lists are compared, so an extra or repeated callback fails the wait.
        waitFor("the failed restore") { results == listOf(ImportResult.FAILED) }
        manager.restoreFromLocal(callback)
        waitFor("the restore") { results == listOf(ImportResult.FAILED, ImportResult.OK) }
        // The successful restore still restarts the screen, and reopened checks that restart.
        reopened(main)
    }

    @Test
    fun aFailedBackupSavesNoLastBackupDate() {
        grantStorage()
        val main = openBackup(launch().get())
        // A folder where the backup file goes: the local copy cannot be written.
        File(localFile, "in-the-way").apply { parentFile!!.mkdirs() }.writeText("")
        main.findViewById<View>(R.id.backup_create).performClick()
        waitFor("the failure") { shown(main, main.getString(R.string.backup_local_failed)) == 1 }
        // No last date may be stored when the local copy fails.
        assertNull(AppPreferences.getString(main, main.getString(R.string.key_backup_last_date), null))
    }

    @Test
    fun theCloudSwitchSignsInThroughTheSignInResultAndSignsOut() {
        // No storage grant and no saved account here, so the cloud switch must go through the
        // sign-in screen.
        val main = openBackup(launch().get())
        val cloud = main.findViewById<Switch>(R.id.backup_cloud)

        cloud.performClick()
        idle()
        // A cancelled sign-in turns the switch back off and stores nothing.
        shadowOf(main).receiveResult(signInRequest(main).intent, Activity.RESULT_CANCELED, null)
        idle()
        assertFalse(cloud.isChecked)
        assertFalse(AppPreferences.isBackupToCloud(main))
        assertTrue(Screen.show(main, "cloud-cancelled").contains(main.getString(R.string.backup_not_authorized)))

        cloud.performClick()
        idle()
        // The request is taken before the account is saved; saving it does what the sign-in screen
        // would do, and RESULT_OK then reports success.
        val signIn = signInRequest(main)
        saveSignedInAccount()
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, Intent())
        // The cloud details have loaded when the "no cloud backup" text appears exactly once.
        waitFor("the cloud details") { shown(main, main.getString(R.string.backup_no_cloud)) == 1 }
        assertTrue(cloud.isChecked)
        assertTrue(AppPreferences.isBackupToCloud(main))

        cloud.performClick()
        idle()
        // A third tap signs out, so Play services no longer hold a last signed-in account.
        assertNull(GoogleSignIn.getLastSignedInAccount(main))
        assertFalse(AppPreferences.isBackupToCloud(main))
        assertTrue(Screen.show(main, "cloud-signed-out").contains(main.getString(R.string.backup_not_authorized)))
    }

    @Test
    fun aCloudBackupGoesToTheDriveFolderAndARestoreFromItBringsBackAReminder() {
        grantStorage()
        // With the account saved before launch, the cloud switch turns on with no sign-in result
        // to deliver.
        saveSignedInAccount()
        val main = openBackup(launch().get())
        addReminder("Service the boiler")
        main.findViewById<Switch>(R.id.backup_cloud).performClick()
        idle()
        createBackup(main)
        val driveFile = File(main.filesDir, "drive-appfolder/diaries.db")
        // The cloud upload finishes after the local file, so the test waits for the Drive copy and
        // the stored date together.
        waitFor("the cloud backup") { driveFile.isFile && AppPreferences.getString(main, main.getString(R.string.key_backup_last_date), null) != null }
        assertTrue(Screen.show(main, "cloud-created").contains(main.getString(R.string.backup_cloud)))
        assertTrue(driveFile.length() > 0)

        val helper = HelperFactory.getHelper()
        helper.deleteReminder(helper.getAll(Reminder::class.java).first { it.text == "Service the boiler" })
        main.findViewById<View>(R.id.backup_restore).performClick()
        idle()
        // Restores from the cloud row; the restart and the restored reminder are then checked as
        // for a local restore.
        sheet(main, "com.meldaro.diaries.fragment_dialog").findViewById<View>(R.id.backup_restore_cloud).performClick()
        idle()
        confirm()
        reopened(main)
        assertTrue(reminderTexts().contains("Service the boiler"))
    }

    @Test
    fun deleteRemovesTheLocalAndTheCloudBackupAndSaysWhenThereIsNone() {
        grantStorage()
        saveSignedInAccount()
        val main = openBackup(launch().get())
        main.findViewById<Switch>(R.id.backup_cloud).performClick()
        idle()
        createBackup(main)
        val driveFile = File(main.filesDir, "drive-appfolder/diaries.db")
        waitFor("the cloud backup") { driveFile.isFile }

        // Opens the delete sheet from the menu, taps the given row and confirms. The sheet hides
        // the row for picking a file, since only existing backups can be deleted.
        fun delete(row: Int) {
            shadowOf(main).clickMenuItem(R.id.delete_backup)
            idle()
            val dialog = sheet(main, BackupDeleteFragment::class.java.name)
            assertEquals(View.GONE, dialog.findViewById<View>(R.id.backup_restore_select).visibility)
            dialog.findViewById<View>(row).performClick()
            idle()
            assertEquals(main.getString(R.string.backup_delete_dialog_message), confirm())
        }

        delete(R.id.backup_restore_local)
        // Deleting the local copy is checked at once, while the cloud deletion is awaited.
        assertFalse(localFile.exists())
        delete(R.id.backup_restore_cloud)
        waitFor("the cloud file to go") { !driveFile.exists() }
        val texts = Screen.show(main, "deleted")
        assertTrue(texts.containsAll(listOf(main.getString(R.string.backup_no_local), main.getString(R.string.backup_no_cloud))))
        // Share stays disabled once no local backup remains.
        assertFalse(main.findViewById<View>(R.id.backup_share).isEnabled)

        // Deleting when nothing is left only reports it: the label plus a snackbar make two views
        // with the same text.
        delete(R.id.backup_restore_cloud)
        assertEquals(2, shown(main, main.getString(R.string.backup_no_cloud)))
        delete(R.id.backup_restore_local)
        assertEquals(2, shown(main, main.getString(R.string.backup_no_local)))
    }

    @Test
    fun shareSendsTheBackupFileThroughTheFileProvider() {
        grantStorage()
        val main = openBackup(launch().get())
        assertFalse(main.findViewById<View>(R.id.backup_share).isEnabled)
        createBackup(main)
        // Share is enabled only after a local backup exists.
        assertTrue(main.findViewById<View>(R.id.backup_share).isEnabled)

        main.findViewById<View>(R.id.backup_share).performClick()
        idle()
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The send intent must grant read access to its content URI, so the receiving app can open
        // the file.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        // The URI comes from the app's file provider, whose authority is the package name plus
        // ".file.provider".
        assertEquals(main.packageName + ".file.provider", uri.authority)
        // Querying through the provider must report the local file's own name and byte size.
        main.contentResolver.query(uri, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(localFile.name, it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME)))
            assertEquals(localFile.length(), it.getLong(it.getColumnIndex(OpenableColumns.SIZE)))
        }
    }

    @Test
    fun aRefusedStoragePermissionShowsTheSnackbarAndTurnsAutoBackupOff() {
        // No storage grant here, so turning on auto backup makes the app ask for the write
        // permission.
        val main = openBackup(launchPro().get())
        val auto = main.findViewById<Switch>(R.id.backup_auto)
        auto.performClick()
        idle()
        // The preference is already on while the permission request is pending.
        assertTrue(AppPreferences.isBackupAuto(main))
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        // Delivers a refusal by calling the permission result handler directly.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        val texts = Screen.show(main, "permission-refused")
        assertTrue(texts.contains(main.getString(R.string.error_permission_denied)))
        // The snackbar offers either a details or a retry action.
        assertTrue(texts.contains(main.getString(R.string.common_details)) || texts.contains(main.getString(R.string.retry)))
        assertFalse(auto.isChecked)
        // After the refusal, both the switch and the preference are back off.
        assertFalse(AppPreferences.isBackupAuto(main))
    }

    @Test
    fun withoutProTheAutoSwitchStaysOffAndOpensThePurchaseScreen() {
        val main = openBackup(launch().get())
        assertFalse(AppPreferences.isPurchased(main))
        val auto = main.findViewById<Switch>(R.id.backup_auto)
        assertFalse(auto.isChecked)
        auto.performClick()
        idle()
        // Without Pro, the tap leaves the switch and the preference off and adds the purchase
        // screen under its class-name tag.
        assertFalse(auto.isChecked)
        assertFalse(AppPreferences.isBackupAuto(main))
        assertNotNull(main.supportFragmentManager.findFragmentByTag(PurchaseFragment::class.java.name))
    }
}
