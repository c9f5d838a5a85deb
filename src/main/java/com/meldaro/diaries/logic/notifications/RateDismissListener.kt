/*
 * Closing the rate banner collapses it and removes the stored first-rate date in the collapse
 * callback. Rating is not marked handled, so showRateNotification can offer it again.
 */
package com.meldaro.diaries.logic.notifications

import android.view.View
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.ui.activities.MainActivity

class RateDismissListener(private val activity: MainActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        RemoteConfigNotifier.animateHideWarning(activity) {
                val rateDateKey = activity.getString(R.string.key_rate_date)
                AppPreferences.removeKey(activity, rateDateKey)
            }
    }
}
