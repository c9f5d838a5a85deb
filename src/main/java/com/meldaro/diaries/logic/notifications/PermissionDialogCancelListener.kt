/*
 * Positive "hide" button of the permission dialog. It marks the warning handled, which makes
 * showChinaPhoneWarning return early, and collapses the banner.
 */
package com.meldaro.diaries.logic.notifications

import android.content.DialogInterface
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.ui.activities.MainActivity

class PermissionDialogCancelListener(private val activity: MainActivity) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        AppPreferences.setNotificationWarningHandled(activity)
        RemoteConfigNotifier.animateHideWarning(activity)
    }
}
