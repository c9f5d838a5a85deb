/*
 * The close icon does not hide the warning by itself; it opens the permission dialog, whose
 * buttons decide.
 */
package com.meldaro.diaries.logic.notifications

import android.view.View
import com.meldaro.diaries.ui.activities.MainActivity

class NotificationCloseListener(private val manufacturer: String?, private val model: String?, private val activity: MainActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        RemoteConfigNotifier.buildPermissionDialog(activity)
    }
}
