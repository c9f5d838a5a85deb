/*
 * Backs up and restores the diaries database file, both to a file on external storage and to the
 * Google Drive app folder. A silent or interactive sign-in sets driveClient, which every cloud
 * operation needs. When it is null those operations only launch sign-in through the fragment with
 * a request code, and handleSignInResult later rebuilds the client after a Drive sync. A cloud
 * backup deletes the app folder's children and then uploads a copy; restore, info and delete query
 * for a file titled "diaries.db" and use the first match. Results reach callers through the nested
 * callback interfaces, and autoBackup chains sign-in, backup and saving the last backup date.
 */
package com.meldaro.diaries.logic.backup

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Environment
import android.support.design.widget.Snackbar
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.drive.Drive
import com.google.android.gms.drive.DriveContents
import com.google.android.gms.drive.DriveFile
import com.google.android.gms.drive.DriveFolder
import com.google.android.gms.drive.DriveResourceClient
import com.google.android.gms.drive.MetadataBuffer
import com.google.android.gms.drive.MetadataChangeSet
import com.google.android.gms.drive.metadata.CustomPropertyKey
import com.google.android.gms.drive.query.Filters
import com.google.android.gms.drive.query.Query
import com.google.android.gms.drive.query.SearchableField
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.badge.ContextUtils
import com.meldaro.diaries.badge.DateHelper
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Calendar
import java.util.Date
import java.util.UUID

/**
 * When fragment is null, startSignIn, showSnackbar and handleRestoreResult return without effect,
 * so no sign-in screen, no message and no restore callback is ever produced.
 */
class BackupManager(
    private val fragment: BackupFragment?,
    private val context: Context
) {

    /**
     * Null until a silent sign-in or a synced interactive sign-in succeeds, and set back to null
     * on sign-out or a failed sync; cloud methods check it before use or dereference it with !!.
     */
    private var driveClient: DriveResourceClient? = null
    /**
     * Built on first use and asks only for the Drive app-folder scope, which is the only Drive
     * area the cloud methods touch.
     */
    private val googleSignInClient: GoogleSignInClient by lazy { createSignInClient() }

    private fun createSignInClient(): GoogleSignInClient {
        val signInOptions =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Drive.SCOPE_APPFOLDER)
                .build()

        return GoogleSignIn.getClient(context, signInOptions)
    }

    /**
     * Rebuilt on every read from getLocalBackupPath, so a change to backupFileName applies to the
     * next access.
     */
    val localBackupFile: File
        get() = File(getLocalBackupPath())

    /**
     * Tries sign-in without UI; the Drive client is stored before onSignInSuccess runs, so the
     * callback can start cloud operations straight away, while a failure goes to onSignInFailure.
     */
    fun signIn(callback: SignInCallback?) {
        googleSignInClient
            .silentSignIn()
            .addOnSuccessListener(
                OnSuccessListener<GoogleSignInAccount> { googleSignInAccount ->
                    driveClient =
                        Drive.getDriveResourceClient(context, googleSignInAccount)
                    callback?.onSignInSuccess()
                }
            )
            .addOnFailureListener(
                SignInFailureListener(
                    callback
                )
            )
    }

    /**
     * The sign-in result returns through the fragment's activity result; handleSignInResult
     * accepts only the request codes defined in the companion.
     */
    fun startSignIn(requestCode: Int) {
        if (fragment != null) {
            fragment.startActivityForResult(googleSignInClient.getSignInIntent(), requestCode)
        }
    }

    /**
     * Assumes driveClient is set, which clearCloudBackups checks before calling it; the app folder
     * and an empty contents object are fetched in parallel, and the continuation runs on the
     * thread pool because it copies the database file with blocking streams.
     */
    private fun uploadToCloud(callback: BackupCallback) {
        val appFolderTask = driveClient!!.getAppFolder()
        val createContentsTask = driveClient!!.createContents()

        Tasks.whenAll(appFolderTask, createContentsTask)
            .continueWithTask(
                AsyncTask.THREAD_POOL_EXECUTOR,
                Continuation<Void, Task<DriveFile>> {
                    val parent = appFolderTask.result
                    val contents = createContentsTask.result
                    val sourceDatabasePath = getDiariesDatabasePath(context)

                    // The whole database file is streamed into the new Drive contents before the
                    // file is created.
                    FileInputStream(File(sourceDatabasePath)).use { inputStream ->
                        contents?.getOutputStream().use { outputStream ->
                            inputStream.copyTo(outputStream!!)
                        }
                    }
                    // This key name and value must match the key CloudBackupInfoSuccessListener
                    // builds to read the date back.
                    val key =
                        CustomPropertyKey(
                            "backup_date",
                            1
                        )
                    // The title must equal the filter in queryBackupFiles, or restore, info and
                    // delete will not find the upload; the date is written with formatDateTime and
                    // read back with parseDateTime.
                    val changeSet = MetadataChangeSet.Builder()
                        .setTitle("diaries.db")
                        .setMimeType("text/plain")
                        .setCustomProperty(key, DateHelper.formatDateTime(Calendar.getInstance().time))
                        .setStarred(true)
                        .build()

                    // The returned create-file task becomes the chain's result, so the success
                    // listener fires only once the Drive file exists.
                    driveClient!!.createFile(parent!!, changeSet, contents)
                }
            )
            .addOnSuccessListener(
                CloudUploadSuccessListener(
                    callback
                )
            )
            .addOnFailureListener(
                CloudUploadFailureListener(
                    callback
                )
            )
    }

    /**
     * Messages are dropped silently while the fragment is detached or has no view.
     */
    private fun showSnackbar(messageResId: Int) {
        if (fragment != null && fragment.isAdded && fragment.view != null) {
            Snackbar.make(fragment.view!!, messageResId, Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * The client is cleared only when sign-out succeeds; a failed sign-out leaves it set.
     */
    fun signOut() {
        googleSignInClient
            .signOut()
            .addOnSuccessListener(OnSuccessListener<Void> {
                driveClient = null
            })
    }

    /**
     * Returns true when it has handled the result and will later run success or failed; for
     * example, request code 2 with RESULT_OK starts a sync, while code 2 with RESULT_CANCELED, or
     * any unknown code, runs failed at once and returns false.
     */
    fun handleSignInResult(
        requestCode: Int,
        resultCode: Int,
        success: Runnable,
        failed: Runnable
    ): Boolean {
        return if ((requestCode == GET_INFO || requestCode == CLEAR_CLOUD || requestCode == RESTORE_FROM_CLOUD || requestCode == DELETE_CLOUD)
            && resultCode == Activity.RESULT_OK
        ) {
            // Relies on the interactive sign-in that just finished having stored an account.
            val account = GoogleSignIn.getLastSignedInAccount(context)
            // A sync is requested first, and the resource client is built and success run only
            // when that sync succeeds.
            Drive
                .getDriveClient(context, account!!)
                .requestSync()
                .addOnSuccessListener(OnSuccessListener<Void> {
                    driveClient = Drive.getDriveResourceClient(
                        context, GoogleSignIn.getLastSignedInAccount(context)!!
                    )
                    success.run()
                })
                .addOnFailureListener(OnFailureListener {
                    // Clearing the client makes the next cloud call prompt for sign-in again.
                    driveClient = null
                    failed.run()
                })
            true
        } else {
            failed.run()
            false
        }
    }

    /**
     * Without a client this only launches sign-in and returns, and restoreCallback is not called.
     */
    fun restoreFromCloud(restoreCallback: RestoreCallback) {
        if (driveClient == null) {
            startSignIn(
                RESTORE_FROM_CLOUD
            )
            return
        }

        // A failed query, inner query or download reports FAILED to the restore callback.
        val restoreFailed = OnFailureListener { handleRestoreResult(ImportResult.FAILED, restoreCallback) }
        // queryBackupFiles yields a task whose result is itself the query task, so the inner task
        // needs its own listeners.
        queryBackupFiles()
            .addOnSuccessListener(OnSuccessListener<Task<MetadataBuffer>> { metadataBufferTask ->
                metadataBufferTask
                    .addOnSuccessListener(OnSuccessListener<MetadataBuffer> { metadataBuffer ->
                        if (metadataBuffer.getCount() > 0) {
                            // Only the first file titled diaries.db is restored; if several exist,
                            // the query order decides which one.
                            val metadata = metadataBuffer.get(0)

                            driveClient!!
                                .openFile(metadata!!.getDriveId().asDriveFile(), DriveFile.MODE_READ_ONLY)
                                .addOnSuccessListener(
                                    OnSuccessListener<DriveContents> { driveContents ->
                                        try {
                                            val destinationFile =
                                                File(getDiariesDatabasePath(context))

                                            // The current database file is removed and then
                                            // replaced by the downloaded bytes; any exception
                                            // during the copy reports FAILED.
                                            destinationFile.delete()

                                            driveContents
                                                .getInputStream()
                                                .use { fileInputStream ->
                                                    FileOutputStream(
                                                        destinationFile
                                                    ).use { outputStream ->
                                                        fileInputStream.copyTo(
                                                            outputStream
                                                        )
                                                    }
                                                }

                                            handleRestoreResult(
                                                ImportResult.OK,
                                                restoreCallback
                                            )
                                        } catch (e: Exception) {
                                            handleRestoreResult(
                                                ImportResult.FAILED,
                                                restoreCallback
                                            )
                                        }
                                    }
                                )
                                .addOnFailureListener(restoreFailed)
                        } else {
                            // When no cloud backup exists, only the message is shown and
                            // restoreCallback is not called.
                            showSnackbar(R.string.backup_no_cloud)
                        }
                        // The drive id is taken above, so the buffer is released on both branches.
                        metadataBuffer.release()
                    })
                    .addOnFailureListener(restoreFailed)
            })
            .addOnFailureListener(restoreFailed)
    }

    // Removes the existing cloud backups, then uploads a new one
    private fun clearCloudBackups(callback: BackupCallback) {
        // Without a client this only starts sign-in, and the callback hears nothing.
        if (driveClient == null) {
            startSignIn(
                CLEAR_CLOUD
            )
            return
        }

        // Every child of the app folder is deleted, not only files titled diaries.db.
        driveClient!!
            .getAppFolder()
            .continueWithTask(Continuation<DriveFolder, Task<MetadataBuffer>> { appFolderTask ->
                val parent = appFolderTask.result
                driveClient!!.listChildren(parent!!)
            })
            .addOnSuccessListener(OnSuccessListener<MetadataBuffer> {
                var count = it.getCount()
                for (i in 0 until count) {
                    val metadata = it.get(i)
                    // The delete tasks get no listeners, so their outcomes are not checked before
                    // the upload starts.
                    driveClient!!.delete(metadata.getDriveId().asDriveFile())
                }
                it.release()
                // The upload starts after the buffer is released, and its result reaches callback
                // through the upload listeners.
                uploadToCloud(callback)
            })
            .addOnFailureListener(CloudCleanupFailureListener(callback))
    }

    /**
     * BOTH starts the cloud and local parts independently, so their callbacks can arrive in either
     * order; without a client the cloud part only launches sign-in, and only onLocalBackupResult
     * follows.
     */
    fun backup(backupType: BackupType, backupCallback: BackupCallback) {
        if (backupType === BackupType.CLOUD || backupType === BackupType.BOTH) {
            clearCloudBackups(backupCallback)
        }

        if (backupType === BackupType.LOCAL || backupType === BackupType.BOTH) {
            ContextUtils.executeOnThreadPool(
                object : ExportDatabaseTask(context) {
                    override fun onPostExecute(result: Boolean?) {
                        // The !! assumes the export task always delivers a non-null result.
                        backupCallback.onLocalBackupResult(result!!)
                    }
                }
            )
        }
    }

    /**
     * continueWith, unlike continueWithTask, does not unwrap the query task, so callers receive
     * Task<Task<MetadataBuffer>> and attach listeners at both levels.
     */
    private fun queryBackupFiles(): Task<Task<MetadataBuffer>> {
        return driveClient!!
            .getAppFolder()
            .continueWith(
                Continuation<DriveFolder, Task<MetadataBuffer>> { appFolderTask ->
                    val parent = appFolderTask.result
                    val query =
                        Query.Builder()
                            .addFilter(Filters.eq(SearchableField.TITLE, "diaries.db"))
                            .build()
                    driveClient!!.queryChildren(parent!!, query)
                }
            )
    }

    /**
     * Without a client this launches sign-in and returns; otherwise the callback gets the first
     * backup's date, or null.
     */
    fun getCloudBackupInfo(cloudBackupInfoCallback: CloudBackupInfoCallback) {
        if (driveClient == null) {
            startSignIn(
                GET_INFO
            )
            return
        }

        queryBackupFiles()
            .addOnSuccessListener(CloudBackupInfoSuccessListener(cloudBackupInfoCallback))
            .addOnFailureListener(CloudBackupInfoFailureListener(cloudBackupInfoCallback))
    }

    /**
     * Nothing happens without a fragment.
     */
    private fun handleRestoreResult(result: ImportResult, callback: RestoreCallback) {
        if (fragment == null) {
            return
        }
        // The caller hears every result, before the restart or the snackbar, while it is added.
        if (fragment.isAdded) callback.onRestoreResult(result)

        // A successful restore sets the RESTORED flag and restarts the hosting activity using its
        // own launch intent, with no animation.
        if (result == ImportResult.OK) {
            AppPreferences.putBoolean(
                context,
                RESTORED,
                true
            )

            // Restart the hosting activity without animation
            fragment.activity!!
                .also { activity ->
                    val intent = activity.intent
                    // The flag is added to the activity's existing intent before that intent is
                    // reused.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    activity.finish()
                    activity.startActivity(intent)
                }

        } else if (result == ImportResult.INVALID_DB) {
            // INVALID_DB has its own message, and every other non-OK result gets the generic
            // failure message.
            showSnackbar(R.string.backup_invalid_file)
        } else {
            showSnackbar(R.string.backup_restore_failed)
        }
    }

    /**
     * The import runs on the thread pool, and its result always goes through handleRestoreResult.
     */
    fun restoreFromUri(
        uri: Uri,
        restoreCallback: RestoreCallback
    ) {
        ContextUtils.executeOnThreadPool(
            object : ImportDatabaseTask(
                context, uri
            ) {
                override fun onPostExecute(result: ImportResult?) {
                    // The !! assumes the import task always delivers a non-null result.
                    handleRestoreResult(result!!, restoreCallback)
                }
            }
        )
    }

    /**
     * With cloud backup enabled, a silent sign-in decides between a backup of both kinds and a
     * local-only fallback; otherwise only a local backup runs, and the last backup date is saved
     * when it succeeds.
     */
    fun autoBackup(failed: Runnable) {
        if (AppPreferences.isBackupToCloud(context)) {
            signIn(
                SignInResultHandler(
                    this, failed
                )
            )
        } else {
            backup(
                BackupType.LOCAL,
                object :
                    DefaultBackupListener() {
                    override fun onLocalBackupResult(success: Boolean) {
                        if (success) {
                            AppPreferences.putString(
                                context,
                                context.getString(R.string.key_backup_last_date),
                                DateHelper.formatDateTime(
                                    Calendar.getInstance().time
                                )
                            )
                        } else {
                            failed.run()
                        }
                    }
                }
            )
        }
    }

    /**
     * The local file goes through the same import and result handling as a URI the user picks.
     */
    fun restoreFromLocal(restoreCallback: RestoreCallback) {
        restoreFromUri(Uri.fromFile(localBackupFile), restoreCallback)
    }

    fun deleteLocalBackup(deleteCallback: DeleteCallback) {
        // File.delete also returns false when no backup file exists.
        deleteCallback.onDeleteResult(localBackupFile.delete())
    }

    /**
     * Without a client this launches sign-in and returns without calling callback.
     */
    fun deleteCloudBackup(callback: DeleteCallback) {
        if (driveClient == null) {
            startSignIn(
                DELETE_CLOUD
            )
            return
        }

        queryBackupFiles()
            .addOnSuccessListener(OnSuccessListener<Task<MetadataBuffer>> { metadataBufferTask ->
                metadataBufferTask
                    .addOnSuccessListener(OnSuccessListener<MetadataBuffer> { metadataBuffer ->
                        if (metadataBuffer.getCount() > 0) {
                            // Only the first matching file is deleted, and the callback gets
                            // whether that delete task succeeded.
                            val metadata = metadataBuffer.get(0)

                            driveClient!!
                                .delete(metadata!!.getDriveId().asDriveFile())
                                .addOnCompleteListener(
                                    OnCompleteListener<Void> { callback.onDeleteResult(it.isSuccessful()) }
                                )
                        } else {
                            // Finding no backup reports false after the message.
                            showSnackbar(R.string.backup_no_cloud)
                            callback.onDeleteResult(false)
                        }
                        metadataBuffer.release()
                    })
                    .addOnFailureListener(
                        OnFailureListener {
                            callback.onDeleteResult(
                                false
                            )
                        }
                    )
            })
    }

    interface DeleteCallback {
        fun onDeleteResult(success: Boolean)
    }

    /**
     * date is null when there is no backup, when the stored date is absent or cannot be parsed, or
     * when the query fails.
     */
    interface CloudBackupInfoCallback {
        fun onCloudBackupInfo(date: Date?)
    }

    interface SignInCallback {
        fun onSignInSuccess()
        fun onSignInFailure()
    }

    interface RestoreCallback {
        fun onRestoreResult(result: ImportResult)
    }

    /**
     * A backup of type BOTH with a client produces one call of each method.
     */
    interface BackupCallback {
        fun onLocalBackupResult(success: Boolean)
        fun onCloudBackupResult(success: Boolean)
    }

    enum class BackupType {
        LOCAL,
        CLOUD,
        BOTH
    }

    private class SignInFailureListener(private val callback: SignInCallback?) : OnFailureListener {
        override fun onFailure(e: Exception) {
            callback?.onSignInFailure()
        }
    }

    /**
     * Connects autoBackup's silent sign-in to the backup run, and failed is run for any part that
     * does not succeed.
     */
    private class SignInResultHandler(
        private val backupManager: BackupManager,
        private val failed: Runnable
    ) : SignInCallback {
        override fun onSignInSuccess() {
            backupManager.backup(
                BackupType.BOTH,
                BackupCompletionCallback()
            )
        }

        /**
         * Falls back to a local backup whose result goes to DefaultBackupListener, and failed runs
         * at once without waiting for that result.
         */
        override fun onSignInFailure() {
            backupManager.backup(
                BackupType.LOCAL,
                DefaultBackupListener()
            )
            failed.run()
        }

        /**
         * A new instance per run, so both flags start false; the date is saved only when the
         * second success arrives, in either order. For example, local true sets localDone without
         * saving, and a later cloud true saves. A failure runs failed and leaves its flag false,
         * so that run never saves a date.
         */
        private inner class BackupCompletionCallback : BackupCallback {
            private var cloudDone: Boolean = false
            private var localDone: Boolean = false

            override fun onLocalBackupResult(success: Boolean) {
                if (success) {
                    localDone = true
                    saveBackupDate()
                } else {
                    failed.run()
                }
            }

            override fun onCloudBackupResult(success: Boolean) {
                if (success) {
                    cloudDone = true
                    saveBackupDate()
                } else {
                    failed.run()
                }
            }

            private fun saveBackupDate() {
                if (cloudDone && localDone) {
                    AppPreferences.putString(
                        backupManager.context,
                        backupManager.context.getString(R.string.key_backup_last_date),
                        DateHelper.formatDateTime(Calendar.getInstance().time)
                    )
                }
            }
        }
    }

    /**
     * A failure to list the app folder reports the cloud backup as failed.
     */
    private class CloudCleanupFailureListener(
        private val callback: BackupCallback
    ) : OnFailureListener {
        override fun onFailure(e: Exception) {
            callback.onCloudBackupResult(false)
        }
    }

    /**
     * Reached only after the Drive file has been created.
     */
    private class CloudUploadSuccessListener(
        private val callback: BackupCallback
    ) : OnSuccessListener<DriveFile> {
        override fun onSuccess(driveFile: DriveFile) {
            callback.onCloudBackupResult(true)
        }
    }

    private class CloudUploadFailureListener(
        private val callback: BackupCallback
    ) : OnFailureListener {
        override fun onFailure(e: Exception) {
            callback.onCloudBackupResult(false)
        }
    }

    private class CloudBackupInfoSuccessListener(
        private val callback: CloudBackupInfoCallback
    ) : OnSuccessListener<Task<MetadataBuffer>> {
        /**
         * Reads the date stored in the first match's backup_date property, or reports null when
         * there is no match.
         */
        override fun onSuccess(metadataBufferTask: Task<MetadataBuffer>) {
            metadataBufferTask.addOnSuccessListener(OnSuccessListener<MetadataBuffer> { metadataBuffer ->
                if (metadataBuffer.getCount() > 0) {
                    val info = metadataBuffer.get(0)
                    val key =
                        CustomPropertyKey(
                            "backup_date",
                            1
                        )
                    // A backup uploaded without this property yields null here, which is passed to
                    // DateHelper.parseDateTime as it is.
                    val date = info.getCustomProperties()[key]
                    callback.onCloudBackupInfo(DateHelper.parseDateTime(date))
                } else {
                    callback.onCloudBackupInfo(null)
                }
                // Released on both branches, after the property has been read.
                metadataBuffer.release()
            }).addOnFailureListener(CloudBackupInfoFailureListener(callback))
        }
    }

    /**
     * Used for the outer query task and for the inner one, so any failure reports null.
     */
    private class CloudBackupInfoFailureListener(
        private val callback: CloudBackupInfoCallback
    ) : OnFailureListener {
        override fun onFailure(e: Exception) {
            callback.onCloudBackupInfo(null)
        }
    }

    /**
     * The request codes 0 to 3 are distinct, so handleSignInResult can tell them apart; RESTORED
     * is the preference key set after a successful cloud or file restore.
     */
    companion object {

        // Request codes passed to startSignIn
        const val RESTORE_FROM_CLOUD = 1
        const val RESTORED = "backup_restored"

        private const val CLEAR_CLOUD = 0
        private const val GET_INFO = 2
        private const val DELETE_CLOUD = 3

        /**
         * Mutable, and read by getLocalBackupPath each time, so changing it moves the local backup
         * location.
         */
        var backupFileName: String = "housekeeping.backup"

        fun getDatabasePath(
            context: Context,
            databaseName: String
        ): String {
            // Resolves a name inside the app's database directory; the file does not need to
            // exist.
            return context.getDatabasePath(databaseName).path
        }

        fun getDiariesDatabasePath(context: Context): String {
            return getDatabasePath(context, "diaries.db")
        }

        fun getLocalBackupPath(): String {
            // The local backup lives in a Housekeeping folder at the root of external storage.
            return Environment.getExternalStorageDirectory().path + "/Housekeeping/" + backupFileName
        }
    }

    /**
     * getBackupFilePath and getBackupPath both return the local backup path from the companion.
     */
    object BackupStorage {
        fun getBackupFilePath(): String = getLocalBackupPath()

        fun getBackupPath(): String = getLocalBackupPath()

        fun getDatabasePath(context: Context): String = getDiariesDatabasePath(context)

        /**
         * A unique file name; resolveTempPath puts it in the database directory, so the imported
         * file can be renamed onto the database on the same filesystem.
         */
        fun newTempPath(): String = "import-" + UUID.randomUUID() + ".tmp"

        /**
         * A name from newTempPath resolves inside the same directory as the diaries database.
         */
        fun resolveTempPath(context: Context, name: String): String = context.getDatabasePath(name).path
    }
}
