/*
 * Copies the app's database file to the backup location on a background thread and reports whether
 * the copy succeeded.
 */
package com.meldaro.diaries.logic.backup

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import com.meldaro.diaries.badge.Logger
import com.meldaro.library.utils.FileCopier
import java.io.File
import java.io.IOException

open class ExportDatabaseTask(
        private val context: Context): AsyncTask<Void, Void, Boolean>() {

    /** @return Returns the success state of the backup. */
    override fun doInBackground(vararg params: Void): Boolean {
        // The result is FileCopier's own return value; an IOException, such as the database file
        // failing to open, is logged and reported as false.
        try {
            val input = context.contentResolver.openInputStream(
                    Uri.fromFile(File(BackupManager.BackupStorage.getDatabasePath(context))))
            return FileCopier.copy(input, File(BackupManager.BackupStorage.getBackupPath()))
        } catch (e: IOException) {
            Logger.logThrowable(e)
            return false
        }
    }
}
