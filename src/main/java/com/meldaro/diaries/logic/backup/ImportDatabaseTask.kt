/*
 * Restores the database from a caller-supplied Uri on a background thread. The content is first
 * copied to a fresh temp path, then the existing database is deleted and the temp file is renamed
 * into the database location. The outcome comes back as an ImportResult, and any exception during
 * the copy or the swap yields FAILED.
 */
package com.meldaro.diaries.logic.backup

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import com.meldaro.library.utils.FileCopier
import java.io.File
import java.io.InputStream

open class ImportDatabaseTask(
    private val context: Context,
    private val path: Uri) : AsyncTask<Void, Void, ImportResult>() {

    override fun doInBackground(vararg params: Void): ImportResult {
        // Copying to a temp file first means the live database is removed only after the whole
        // source has been read successfully.
        val tempPath = BackupManager.BackupStorage.resolveTempPath(
            context, BackupManager.BackupStorage.newTempPath())
        try {
            val source: InputStream? = context.contentResolver.openInputStream(path)
            if (FileCopier.copy(source, File(tempPath))) {
                if (isValidDatabase(tempPath)) {
                    // If the database cannot be deleted, the import stops with FAILED and the
                    // current database stays in place.
                    if (context.deleteDatabase("diaries.db")) {
                        val dbPath =
                            File(BackupManager.BackupStorage.getDatabasePath(context))
                        if (File(tempPath).renameTo(dbPath)) {
                            return ImportResult.OK
                        }
                    } else {
                        return ImportResult.FAILED
                    }
                } else {
                    File(tempPath).delete()
                    return ImportResult.INVALID_DB
                }
            } else {
                return ImportResult.FAILED
            }
        } catch (ignore: Exception) {
            return ImportResult.FAILED
        }
        // Reached when the rename fails after the old database was deleted; the result is then
        // FAILED.
        return ImportResult.FAILED
    }

    @Suppress("SameParameterValue")
    private fun isValidDatabase(tempPath: String): Boolean {
        // Every copied file is currently accepted as a valid database
        return true
    }
}
