/*
 * Shows a bottom sheet with three restore choices, cloud, local file and picked file, and hands
 * each to the BackupFragment found in the fragment manager. A tap first opens a confirmation
 * AlertDialog. Only the Yes button runs the action and then dismisses the sheet, while Cancel just
 * closes the dialog. Subclasses reuse this flow by overriding initContentView and getMessageResId.
 */
package com.meldaro.diaries.logic.backup

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.LinearLayout
import com.meldaro.diaries.R
import com.meldaro.diaries.ui.bottomsheet.BaseBottomSheetDialog

open class BackupOptionsFragment : BaseBottomSheetDialog() {

    /**
     * Adapts a Runnable to the dialog button callback so the chosen action runs only when Yes is
     * pressed.
     */
    private class ConfirmClickListener(private val runnable: Runnable) :
            DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface?, which: Int) {
            runnable.run()
        }
    }

    /**
     * The title is always the import title and only the message varies through getMessageResId; an
     * attached activity is required, otherwise the !! throws.
     */
    protected fun runAfterConfirmation(runnable: Runnable) {
        AlertDialog.Builder(activity!!)
                .setTitle(R.string.backup_import_dialog_title)
                .setMessage(getMessageResId())
                .setNegativeButton(R.string.dialog_button_cancel, null)
                .setPositiveButton(R.string.dialog_button_yes, ConfirmClickListener(runnable))
                .show()
    }

    protected open fun getMessageResId(): Int = R.string.backup_import_dialog_message

    override val layoutResId: Int = R.layout.bottom_sheet_backup

    override fun initContentView(contentView: View) {
        // BackupFragment must already be added with its class name as tag; if it is missing, the
        // cast of null throws while the sheet builds its view.
        val backupFragment = fragmentManager!!.
                findFragmentByTag(BackupFragment::class.java.name) as BackupFragment
        contentView.findViewById<LinearLayout>(R.id.backup_restore_cloud)
                .setOnClickListener { runAfterConfirmation(
                        Runnable {
                            backupFragment.restoreBackup()
                            // dismissAllowingStateLoss lets the sheet close even if the activity
                            // state was already saved.
                            dismissAllowingStateLoss() }) }
        contentView.findViewById<LinearLayout>(R.id.backup_restore_local)
                .setOnClickListener { runAfterConfirmation(
                        Runnable {
                            backupFragment.restoreWithPermission()
                            dismissAllowingStateLoss() }) }
        contentView.findViewById<LinearLayout>(R.id.backup_restore_select)
                .setOnClickListener { runAfterConfirmation(
                        Runnable {
                            backupFragment.requestPickFile()
                            dismissAllowingStateLoss() }) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
