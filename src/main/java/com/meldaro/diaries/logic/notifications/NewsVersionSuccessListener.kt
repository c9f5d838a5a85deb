/*
 * Runs after a successful fetch started by showNewsNotification. It activates the fetched values,
 * stores the remote news version, and may light the badge.
 */
package com.meldaro.diaries.logic.notifications

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.ui.activities.MainActivity

class NewsVersionSuccessListener(private val remoteConfig: FirebaseRemoteConfig, private val activity: MainActivity) : OnSuccessListener<Void> {

    override fun onSuccess(result: Void?) {
        remoteConfig.activateFetched()

        val version = remoteConfig.getDouble("news_version")
        AppPreferences.setNewsRemote(activity, version)
        // A version of 0.0 is still stored, but the badge check is skipped.
        if (version == 0.0) {
            return
        }
        if (AppPreferences.hasNewNews(activity)) {
            activity.updateBadge(true)
        }
    }
}
