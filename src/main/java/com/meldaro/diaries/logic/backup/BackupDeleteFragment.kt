/*
 * Turns the backup bottom sheet into a delete menu. It keeps the parent's layout and confirmation
 * dialog but relabels the title, points the cloud and local rows at BackupFragment's delete
 * methods and hides the file-picking row.
 */
package com.meldaro.diaries.logic.backup

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.meldaro.diaries.R

class BackupDeleteFragment : BackupOptionsFragment() {

    override fun getMessageResId(): Int = R.string.backup_delete_dialog_message

    /**
     * Does not call super, so the parent's restore listeners are never attached to these rows.
     */
    override fun initContentView(contentView: View) {
        contentView.findViewById<TextView>(R.id.backup_title).setText(R.string.backup_delete)
        val backupFragment = fragmentManager!!.
                findFragmentByTag(BackupFragment::class.java.name) as BackupFragment
        contentView.findViewById<LinearLayout>(R.id.backup_restore_cloud)
                .setOnClickListener { runAfterConfirmation(
                        Runnable {
                            backupFragment.deleteCloudBackup()
                            dismissAllowingStateLoss() }) }
        contentView.findViewById<LinearLayout>(R.id.backup_restore_local)
                .setOnClickListener { runAfterConfirmation(
                        Runnable {
                            backupFragment.deleteLocalBackupWithPermission()
                            dismissAllowingStateLoss() }) }
        // Deleting has no picked-file option, so that row is hidden rather than wired.
        contentView.findViewById<LinearLayout>(R.id.backup_restore_select).visibility = View.GONE
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
