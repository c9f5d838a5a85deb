/*
 * Runs the backup screen, where the user creates local or cloud backups, restores from the cloud,
 * the local file or a picked file, deletes backups, and shares the local file. Every file action
 * first checks the storage permission. If it is missing, the permission is requested under a code
 * that names the action, and onRequestPermissionsResult replays that action once it is granted.
 * Cloud sign-in results come back through onActivityResult and resume the cloud action that needed
 * them. While a BackupManager callback is pending, setBusy locks the controls. The manager is
 * created in onAttach and read with !!, so it must exist before any other method here runs.
 */
package com.meldaro.diaries.logic.backup

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView

import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.badge.ContextUtils
import com.meldaro.diaries.badge.DateHelper
import com.meldaro.diaries.badge.DiaryUtils
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.fragments.BaseNavigationFragment

import java.io.File
import java.util.Calendar
import java.util.Date

// Request codes for cloud sign-in results, the file picker and permission requests.
private const val RC_SIGN_IN_BACKUP_CLOUD = 0
private const val RC_SIGN_IN_RESTORE_CLOUD = 1
private const val RC_SIGN_IN_CLOUD_INFO = 2
private const val RC_SIGN_IN_DELETE_CLOUD = 3
/**
 * Each permission code names the action to replay once WRITE_EXTERNAL_STORAGE is granted. SCHEDULE
 * replays nothing.
 */
private const val RC_REQUEST_PERMISSION_CREATE = 102
private const val RC_PICK_FILE = 107
private const val RC_REQUEST_PERMISSION_LOAD = 108
private const val RC_REQUEST_PERMISSION_IMPORT = 109
private const val RC_REQUEST_PERMISSION_SCHEDULE = 110
private const val RC_REQUEST_PERMISSION_DELETE_LOCAL = 111
private const val RC_REQUEST_PERMISSION_SHARE = 112

class BackupFragment : BaseNavigationFragment() {

    /**
     * Set in onAttach and dereferenced with !! everywhere, so every method below assumes the
     * fragment is attached.
     */
    private var backupManager: BackupManager? = null

    override fun getTitleResId() = R.string.fragment_backup_title

    override fun getLayoutId() = R.layout.fragment_backup

    override fun onAttach(context: Context) {
        // Each attach replaces the manager with a fresh one bound to this fragment and the
        // application context.
        backupManager = BackupManager(this, context.applicationContext)
        super.onAttach(context)
    }

    /**
     * After setBusy(false) the share icon stays disabled when no local backup file exists. The
     * switches use isClickable rather than isEnabled, so they keep their look but ignore taps
     * while busy.
     */
    private fun setBusy(busy: Boolean) {
        requireView().findViewById<ProgressBar>(R.id.backup_progress_bar).visibility = if (busy) View.VISIBLE else View.INVISIBLE
        requireView().findViewById<Button>(R.id.backup_create).isEnabled = !busy
        requireView().findViewById<Button>(R.id.backup_restore).isEnabled = !busy
        requireView().findViewById<ImageView>(R.id.backup_share).isEnabled = !busy && hasLocalBackup
        requireView().findViewById<Switch>(R.id.backup_auto).isClickable = !busy
        requireView().findViewById<Switch>(R.id.backup_cloud).isClickable = !busy
    }

    /**
     * There are three display states. A date shows the cloud title and the formatted time. No date
     * while authorized shows the no-cloud title and hides the details line. No date when not
     * authorized also shows the not-authorized message. Only the cloud switch turning off passes
     * false.
     */
    private fun updateCloudDetails(date: Date?, isAuthorized: Boolean) {
        if (date != null) {
            requireView().findViewById<TextView>(R.id.backup_cloud_details_title).setText(R.string.backup_cloud)
            requireView().findViewById<TextView>(R.id.backup_cloud_details).text = DateHelper.formatDateTime(date)
            requireView().findViewById<TextView>(R.id.backup_cloud_details).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.backup_cloud_details_title).setText(R.string.backup_no_cloud)
            if (isAuthorized) {
                requireView().findViewById<TextView>(R.id.backup_cloud_details).visibility = View.GONE
            } else {
                requireView().findViewById<TextView>(R.id.backup_cloud_details).setText(R.string.backup_not_authorized)
                requireView().findViewById<TextView>(R.id.backup_cloud_details).visibility = View.VISIBLE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call onCreateOptionsMenu is not called, so the delete-backup menu would not
        // appear.
        setHasOptionsMenu(true)
    }

    private fun showSnackbar(text: String) {
        Snackbar.make(requireView(), text, Snackbar.LENGTH_LONG).show()
    }

    override fun hideBottomNavigation() {
        // onDestroyView shows the bar again, so leaving this screen restores the navigation.
        requireActivity().findViewById<BottomNavigationViewEx>(com.meldaro.diaries.housekeeping.R.id.navigation).visibility = View.GONE
    }

    override fun onDestroyView() {
        requireActivity().findViewById<BottomNavigationViewEx>(com.meldaro.diaries.housekeeping.R.id.navigation).visibility = View.VISIBLE
        super.onDestroyView()
    }

    /**
     * Sets busy, asks the manager for the cloud date, and always reports isAuthorized as true, so
     * a null date hides the details line. If the fragment is no longer added when the reply comes,
     * busy is left as it was.
     */
    private fun refreshCloudBackup() {
        setBusy(true)
        backupManager!!.getCloudBackupInfo(object : BackupManager.CloudBackupInfoCallback {
            override fun onCloudBackupInfo(cloudBackupDate: Date?) {
                if (isAdded) {
                    setBusy(false)
                    updateCloudDetails(cloudBackupDate, true)
                }
            }
        })
    }

    /**
     * Runs synchronously from the file system and ends by clearing busy. Example: when the file
     * exists, the details show two lines, the formatted modification time and then the absolute
     * path, and the share icon is tinted with the accent color.
     */
    private fun refreshLocalBackup() {
        setBusy(true)
        if (hasLocalBackup) {
            val icon = requireView().findViewById<ImageView>(R.id.backup_share).drawable
            ContextUtils.tintDrawable(icon, ContextCompat.getColor(requireContext(), R.color.colorAccent))
            requireView().findViewById<TextView>(R.id.backup_details_title).setText(R.string.backup_local)
            val backupFile = backupManager!!.localBackupFile
            requireView().findViewById<TextView>(R.id.backup_details).text = String.format("%s\n%s",
                    DateHelper.formatDateTime(Date(backupFile.lastModified())),
                    backupFile.absolutePath)
            requireView().findViewById<TextView>(R.id.backup_details).visibility = View.VISIBLE
        } else {
            val icon = requireView().findViewById<ImageView>(R.id.backup_share).drawable
            ContextUtils.tintDrawable(icon, ContextCompat.getColor(requireContext(), R.color.icon_gray_light))
            requireView().findViewById<TextView>(R.id.backup_details_title).setText(R.string.backup_no_local)
            requireView().findViewById<TextView>(R.id.backup_details).visibility = View.GONE
        }
        setBusy(false)
    }

    /**
     * Busy is cleared whatever the ImportResult says. This is also replayed after a successful
     * sign-in with RC_SIGN_IN_RESTORE_CLOUD.
     */
    fun restoreBackup() = backupManager!!.restoreFromCloud(object : BackupManager.RestoreCallback {
        override fun onRestoreResult(restoreResult: ImportResult) {
            setBusy(false)
        }
    })

    /**
     * Accepts any MIME type. The picked Uri comes back through onActivityResult under
     * RC_PICK_FILE.
     */
    private fun openFilePicker() {
        val pickIntent = Intent().apply {
            type = "*/*"
            action = Intent.ACTION_GET_CONTENT
        }
        startActivityForResult(Intent.createChooser(pickIntent, ""), RC_PICK_FILE)
    }

    /**
     * Without the permission it asks under the IMPORT code. On grant, onRequestPermissionsResult
     * calls this method again, which then opens the picker.
     */
    fun requestPickFile() {
        if (ContextUtils.hasPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            openFilePicker()
        } else {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), RC_REQUEST_PERMISSION_IMPORT)
        }
    }

    /**
     * Whether the delete succeeds or fails, the cloud date is reloaded, and that reload clears
     * busy.
     */
    fun deleteCloudBackup() {
        setBusy(true)
        backupManager!!.deleteCloudBackup(object : BackupManager.DeleteCallback {
            override fun onDeleteResult(success: Boolean) {
                refreshCloudBackup()
            }
        })
    }

    /**
     * Recomputed from the file system on every read. A directory at the backup path counts as no
     * backup.
     */
    private val hasLocalBackup: Boolean
        get() {
            val file = backupManager!!.localBackupFile
            return file.exists() && file.isFile
        }

    /**
     * Busy is set only after both checks pass, so a missing file just shows a snackbar and leaves
     * the controls as they were.
     */
    fun restoreWithPermission() = runWhenLocalBackupExists(RC_REQUEST_PERMISSION_LOAD) {
        setBusy(true)
        backupManager!!.restoreFromLocal(object : BackupManager.RestoreCallback {
            override fun onRestoreResult(restoreResult: ImportResult) {
                setBusy(false)
            }
        })
    }

    /**
     * After the delete, refreshLocalBackup shows the no-backup state and clears busy, whatever the
     * success flag is.
     */
    fun deleteLocalBackupWithPermission() = runWhenLocalBackupExists(RC_REQUEST_PERMISSION_DELETE_LOCAL) {
        setBusy(true)
        backupManager!!.deleteLocalBackup(object : BackupManager.DeleteCallback {
            override fun onDeleteResult(success: Boolean) {
                refreshLocalBackup()
            }
        })
    }

    /**
     * Checks the permission first and the file second. When the permission is missing, the grant
     * calls the public wrapper again, which repeats both checks before the action runs.
     */
    private fun runWhenLocalBackupExists(requestCode: Int, action: () -> Unit) {
        if (ContextUtils.hasPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (hasLocalBackup) {
                action.invoke()
            } else {
                showSnackbar(getString(R.string.backup_no_local))
            }
        } else {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode)
        }
    }

    /**
     * checkpoint runs on this thread and returns before backup is called, so its work is done
     * before the backup starts.
     */
    private fun startBackup(type: BackupManager.BackupType) {
        setBusy(true)
        HelperFactory.getHelper().checkpoint()
        backupManager!!.backup(type,
                object : BackupManager.BackupCallback {
                    // A new callback object is built for each startBackup, so these flags never
                    // carry over from an earlier backup.
                    private var localDone: Boolean = false
                    private var cloudDone: Boolean = false
                    private var failed: Boolean = false

                    // Stores the current time, formatted by DateHelper, as a string preference. It
                    // is called only when the run counts as successful.
                    private fun saveLastBackupDate() {
                        AppPreferences.putString(requireContext(), getString(R.string.key_backup_last_date), DateHelper.formatDateTime(Calendar.getInstance().time))
                    }

                    // Only called for BOTH. Whichever of the two results arrives first keeps the
                    // fragment busy, and the later one clears it and records the date when neither
                    // failed, so arrival order does not matter.
                    private fun checkBothDone() {
                        if (localDone && cloudDone) {
                            setBusy(false)
                            if (!failed) saveLastBackupDate()
                        } else {
                            setBusy(true)
                        }
                    }

                    // A failed local backup still counts as done: the snackbar reports it, and the
                    // last backup date is not saved.
                    override fun onLocalBackupResult(result: Boolean) {
                        if (!result) {
                            failed = true
                            showSnackbar(getString(R.string.backup_local_failed))
                        }
                        // The refresh runs on failure too and calls setBusy(false) itself. This is
                        // why checkBothDone sets busy again while the other result is still
                        // pending.
                        refreshLocalBackup()
                        // For LOCAL, one result ends the run. Example: a successful LOCAL run
                        // clears busy and saves the date. In a BOTH run where local succeeds and
                        // cloud fails, failed is set, so neither result saves the date.
                        if (type === BackupManager.BackupType.BOTH) {
                            localDone = true
                            checkBothDone()
                        } else {
                            setBusy(false)
                            if (result) saveLastBackupDate()
                        }
                    }

                    override fun onCloudBackupResult(result: Boolean) {
                        if (!result) {
                            failed = true
                            showSnackbar(getString(R.string.backup_cloud_failed))
                        }
                        // refreshCloudBackup sets busy and clears it when the date arrives, which
                        // can happen after checkBothDone has already finished.
                        refreshCloudBackup()
                        if (type === BackupManager.BackupType.BOTH) {
                            cloudDone = true
                            checkBothDone()
                        } else {
                            // A CLOUD-only run is started after a successful sign-in under
                            // RC_SIGN_IN_BACKUP_CLOUD.
                            setBusy(false)
                            if (result) saveLastBackupDate()
                        }
                    }
                })
    }

    /**
     * Unlike runWhenLocalBackupExists, this does not check for the file. With a null action it
     * only ensures the permission is held or requested.
     */
    private fun runIfPermitted(requestCode: Int, action: Runnable?) {
        if (ContextUtils.hasPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            action?.run()
        } else {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode)
        }
    }

    /**
     * Only the six storage codes are handled. Any other code is ignored here.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            RC_REQUEST_PERMISSION_CREATE, RC_REQUEST_PERMISSION_SCHEDULE, RC_REQUEST_PERMISSION_LOAD, RC_REQUEST_PERMISSION_IMPORT, RC_REQUEST_PERMISSION_DELETE_LOCAL, RC_REQUEST_PERMISSION_SHARE -> {
                // An empty grantResults array is treated the same as a denial.
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    when (requestCode) {
                        // The cloud switch is read at grant time, so the backup type follows its
                        // current state: checked gives BOTH, otherwise LOCAL.
                        RC_REQUEST_PERMISSION_CREATE -> startBackup(if (requireView().findViewById<Switch>(R.id.backup_cloud).isChecked) BackupManager.BackupType.BOTH else BackupManager.BackupType.LOCAL)
                        RC_REQUEST_PERMISSION_LOAD -> restoreWithPermission()
                        RC_REQUEST_PERMISSION_IMPORT -> requestPickFile()
                        RC_REQUEST_PERMISSION_DELETE_LOCAL -> deleteLocalBackupWithPermission()
                        RC_REQUEST_PERMISSION_SHARE -> shareBackupFile()
                        else -> {
                        }
                    }
                } else {
                    // The last flag is true when the system reports that no rationale should be
                    // shown for the storage permission.
                    DiaryUtils.showSnackbar(this, requireView().findViewById<TextView>(R.id.backup_details_title),
                            getString(R.string.error_permission_denied), true,
                            !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    // Unchecking the auto switch fires its listener, which stores false for auto
                    // backup.
                    if (requestCode == RC_REQUEST_PERMISSION_SCHEDULE || requestCode == RC_REQUEST_PERMISSION_CREATE) {
                        requireView().findViewById<Switch>(R.id.backup_auto).isChecked = false
                    }
                }
            }
        }
    }

    /**
     * Shares through FileProvider using the authority package name plus .file.provider, which has
     * to match a provider the app declares. The read-grant flag lets the receiving app open the
     * content Uri.
     */
    private fun shareBackupFile() {
        val share = Intent(Intent.ACTION_SEND)
        share.type = "application/octet-stream"
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val backupFile = File(BackupManager.BackupStorage.getBackupFilePath())
        val fileUri = FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".file.provider", backupFile)
        share.putExtra(Intent.EXTRA_STREAM, fileUri)

        // The subject is the app name and the screen title joined by a space. The mail subject
        // adds the current formatted time, while the chooser title uses the subject alone.
        val subject = String.format("%s %s",
                getString(R.string.app_name),
                getString(R.string.fragment_backup_title))
        share.putExtra(Intent.EXTRA_SUBJECT, String.format("%s %s", subject, DateHelper.formatDateTime(Calendar.getInstance().time)))
        startActivity(Intent.createChooser(share, subject))
    }

    /**
     * There are two paths. The file picker result restores from the picked Uri. Every other code
     * goes to the manager as a possible sign-in result, with one runnable for success and one for
     * failure.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RC_PICK_FILE) {
            setBusy(false)
            if (resultCode == Activity.RESULT_OK && data != null) {
                // A cancelled pick or a missing Uri restores nothing.
                data.data?.let {
                    backupManager!!.restoreFromUri(it, object : BackupManager.RestoreCallback {
                        override fun onRestoreResult(restoreResult: ImportResult) {
                            setBusy(false)
                        }
                    })
                }
            }
        } else {
            // On success, busy is cleared and the action that needed sign-in resumes, chosen by
            // its request code.
            backupManager!!.handleSignInResult(requestCode, resultCode,
                    Runnable {
                        setBusy(false)
                        when (requestCode) {
                            RC_SIGN_IN_BACKUP_CLOUD -> startBackup(BackupManager.BackupType.CLOUD)
                            RC_SIGN_IN_RESTORE_CLOUD -> restoreBackup()
                            RC_SIGN_IN_CLOUD_INFO -> refreshCloudBackup()
                            RC_SIGN_IN_DELETE_CLOUD -> deleteCloudBackup()
                            else -> {
                            }
                        }
                        // Set after the resumed action starts. The cloud switch listener also
                        // calls refreshCloudBackup, so checking it here can trigger a second cloud info
                        // refresh.
                        requireView().findViewById<Switch>(R.id.backup_cloud).isChecked = true
                    },
                    Runnable {
                        // Unchecking the cloud switch fires its listener, which saves the off
                        // setting, signs out and shows the not-authorized text.
                        setBusy(false)
                        requireView().findViewById<Switch>(R.id.backup_cloud).isChecked = false
                    })
        }
    }

    /**
     * Preferences are corrected before the switches read them. Each switch gets its initial value
     * before its listener is attached, so loading does not fire the listener. Then the local card
     * is filled and the silent sign-in starts.
     */
    override fun initViews() {
        // Auto backup is always stored as off for users who have not purchased. A purchased user
        // with auto backup on but no storage permission is asked under the SCHEDULE code.
        if (!AppPreferences.isPurchased(requireContext())) {
            AppPreferences.putBoolean(requireContext(), getString(R.string.key_backup_auto), false)
        } else if (AppPreferences.isBackupAuto(requireContext())) {
            if (!ContextUtils.hasPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                runIfPermitted(RC_REQUEST_PERMISSION_SCHEDULE, null)
            }
        }

        val background = requireView().findViewById<Button>(R.id.backup_create).background
        ContextUtils.tintDrawable(background, ContextCompat.getColor(requireContext(), R.color.colorAccent))

        val restoreBackground = requireView().findViewById<Button>(R.id.backup_restore).background
        ContextUtils.tintDrawable(restoreBackground, ContextCompat.getColor(requireContext(), R.color.colorPrimary))

        // Set before the listener below is attached, so loading the saved value neither writes it
        // back nor requests the permission.
        requireView().findViewById<Switch>(R.id.backup_auto).isChecked = AppPreferences.isBackupAuto(requireContext())
        // Unpurchased users store false: resetting the switch inside its own listener does not call
        // the listener again.
        requireView().findViewById<Switch>(R.id.backup_auto).setOnCheckedChangeListener { buttonView, isChecked ->
            AppPreferences.putBoolean(requireContext(), getString(R.string.key_backup_auto), isChecked && AppPreferences.isPurchased(requireContext()))
            if (isChecked) {
                if (!AppPreferences.isPurchased(requireContext())) {
                    buttonView.isChecked = false
                    (activity as MainActivity).showPurchaseScreen()
                } else {
                    // Turning auto backup on here only requests the storage permission.
                    runIfPermitted(RC_REQUEST_PERMISSION_SCHEDULE, null)
                }
            }
        }

        requireView().findViewById<Switch>(R.id.backup_cloud).isChecked = AppPreferences.isBackupToCloud(requireContext())
        // Turning cloud on fetches the cloud date. This also happens when onActivityResult checks
        // the switch after sign-in. Turning cloud off signs out and shows the not-authorized text.
        requireView().findViewById<Switch>(R.id.backup_cloud).setOnCheckedChangeListener { _, isChecked ->
            AppPreferences.putBoolean(requireContext(), getString(R.string.key_backup_to_cloud), isChecked)
            if (isChecked) {
                refreshCloudBackup()
            } else {
                backupManager!!.signOut()
                updateCloudDetails(null, false)
            }
        }

        // The backup type depends on the cloud switch at click time. When the permission is
        // missing, the same choice is made again in onRequestPermissionsResult.
        requireView().findViewById<Button>(R.id.backup_create).setOnClickListener {
            runIfPermitted(RC_REQUEST_PERMISSION_CREATE,
                    Runnable { startBackup(if (requireView().findViewById<Switch>(R.id.backup_cloud).isChecked) BackupManager.BackupType.BOTH else BackupManager.BackupType.LOCAL) })
        }

        requireView().findViewById<Button>(R.id.backup_restore).setOnClickListener { BackupOptionsFragment().show(fragmentManager, "com.meldaro.diaries.fragment_dialog") }

        // Sharing has its own code, so a later grant shares the file.
        requireView().findViewById<ImageView>(R.id.backup_share).setOnClickListener { runIfPermitted(RC_REQUEST_PERMISSION_SHARE, Runnable { shareBackupFile() }) }

        // Fills the local card synchronously before the cloud sign-in starts.
        refreshLocalBackup()

        // Silent sign-in when the view opens. Interactive sign-in is started only when the cloud
        // switch is on, and its result comes back through onActivityResult with
        // RC_SIGN_IN_CLOUD_INFO.
        backupManager!!.signIn(object : BackupManager.SignInCallback {
            // Both callbacks check isAdded, since the sign-in reply may arrive after the fragment
            // has been detached.
            override fun onSignInSuccess() {
                if (isAdded) {
                    refreshCloudBackup()
                }
            }

            override fun onSignInFailure() {
                if (isAdded) {
                    // With the cloud switch off, a failed silent sign-in starts nothing.
                    if (requireView().findViewById<Switch>(R.id.backup_cloud).isChecked) {
                        backupManager!!.startSignIn(RC_SIGN_IN_CLOUD_INFO)
                    }
                }
            }
        })
    }

    /**
     * Inflates the backup menu, whose delete_backup item opens the delete dialog below.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.backup, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.delete_backup -> {
                // The dialog's class name is used as its fragment tag.
                BackupDeleteFragment().show(fragmentManager, BackupDeleteFragment::class.java.name)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

}
