/*
 * Negative "details" button of the permission dialog. It opens the help page without setting the
 * handled flag.
 */
package com.meldaro.diaries.logic.notifications

import android.content.DialogInterface
import com.meldaro.diaries.ui.activities.MainActivity

class PermissionDialogOkListener(private val activity: MainActivity) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        RemoteConfigNotifier.openNotificationSettingsPage(activity)
    }
}
