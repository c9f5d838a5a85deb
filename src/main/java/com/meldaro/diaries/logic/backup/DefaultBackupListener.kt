/*
 * No-op BackupCallback base; subclasses override only the results they need.
 */
package com.meldaro.diaries.logic.backup

open class DefaultBackupListener : BackupManager.BackupCallback {
    override fun onCloudBackupResult(success: Boolean) {}
    override fun onLocalBackupResult(success: Boolean) {}
}
