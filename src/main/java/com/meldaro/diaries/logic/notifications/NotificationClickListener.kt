/*
 * Tapping the device-warning banner opens the notification help page through RemoteConfigNotifier.
 */
package com.meldaro.diaries.logic.notifications

import android.view.View
import com.meldaro.diaries.ui.activities.MainActivity

class NotificationClickListener(private val manufacturer: String?, private val model: String?, private val activity: MainActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        RemoteConfigNotifier.openNotificationSettingsPage(activity)
    }
}
