/*
 * Handles a tap on the GDPR banner: collapses it, passing a callback that shows the GDPR consent
 * screen.
 */
package com.meldaro.diaries.logic.notifications

import android.view.View
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.library.gdpr.GdprConsent
import java.util.Calendar

class GdprClickListener(private val activity: MainActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        RemoteConfigNotifier.animateHideWarning(activity) {
            GdprConsent.showIfNeeded(activity, true, GdprConsent.gdprShowScreenNotifications, null)
        }
        // The date is stamped right away, without waiting for the callback. showGdprNotification
        // counts its days and events from this new date.
        AppPreferences.setGdprDate(activity, Calendar.getInstance().time)
    }
}
