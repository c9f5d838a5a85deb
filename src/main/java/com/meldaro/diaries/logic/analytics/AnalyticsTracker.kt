/*
 * Sends crash reports and usage analytics from one stateless singleton. setCollectionEnabled
 * switches Crashlytics and Firebase Analytics together. The event, screen and profile methods
 * forward data to Firebase Analytics only while AppPreferences.shouldShowHelpDevelopers returns
 * true, and any exception from Firebase is logged through Logger rather than thrown to the caller.
 */
package com.meldaro.diaries.logic.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore
import com.google.firebase.analytics.FirebaseAnalytics
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.badge.Logger
import com.meldaro.diaries.entities.enums.ProfileType
import io.fabric.sdk.android.Fabric

object AnalyticsTracker {

    fun setCollectionEnabled(context: Context, enabled: Boolean) {
        initCrashlytics(context, enabled)
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(enabled)
    }

    private fun initCrashlytics(context: Context, enabled: Boolean) {
        // Fabric is set up only once per process, so the Crashlytics disabled flag is fixed by the
        // first call; later calls with another value change only the Firebase setting.
        if (!Fabric.isInitialized()) {
            Fabric.with(context, Crashlytics.Builder().core(CrashlyticsCore.Builder()
                    .disabled(!enabled)
                    .build())
                    .build())
        }
    }

    fun trackEvent(context: Context, eventName: String, data: Bundle?) {
        // The debug log is written before the preference check, so events are logged even when
        // tracking is off.
        Logger.logDebug("Analytics trackEvent: $eventName $data")
        if (AppPreferences.shouldShowHelpDevelopers(context)) {
            try {
                FirebaseAnalytics.getInstance(context).logEvent(eventName, data)
            } catch (e: Exception) {
                Logger.logThrowable(e)
            }

        }
    }

    fun trackScreen(activity: Activity, screenName: String, screenClass: Class<out Fragment>) {
        if (AppPreferences.shouldShowHelpDevelopers(activity)) {
            try {
                val firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
                firebaseAnalytics.setCurrentScreen(activity, screenName, screenClass.simpleName)
            } catch (e: Exception) {
                Logger.logThrowable(e)
            }

        }
    }

    fun setProfileProperty(context: Context, profileType: ProfileType, isActive: Boolean) {
        // Profile types whose userProperty is null have no Firebase property and are skipped; an
        // active profile is stored as "1", an inactive one as "0".
        if (AppPreferences.shouldShowHelpDevelopers(context) && profileType.userProperty != null) {
            try {
                FirebaseAnalytics.getInstance(context).setUserProperty(profileType.userProperty,
                        if (isActive) "1" else "0")
            } catch (e: Exception) {
                Logger.logThrowable(e)
            }
        }
    }

}
