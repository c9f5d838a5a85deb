/*
 * Sets up process-wide state at startup: it records the first-launch time once, applies a stored
 * or resolved UI locale, turns analytics collection on or off from a user preference, opens the
 * database helper and creates notification channels. A preferences listener registered in onCreate
 * reopens the database helper when a restored backup is flagged. onTerminate releases the helper
 * and unregisters that listener. The locale is applied again on every configuration change.
 */
package com.meldaro.diaries

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.support.multidex.MultiDexApplication
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.badge.ContextUtils
import com.meldaro.diaries.badge.DateHelper
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.logic.analytics.AnalyticsTracker
import com.meldaro.library.utils.LocaleUtils
import java.util.Calendar

class DiaryApplication : MultiDexApplication() {

    // Reopens the database once a restored backup has been flagged, then clears the flag
    private val preferencesListener = object : SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
            if ("backup_restored" == key) {
                // Reading with a false default means a notification for the key's removal, made
                // just below, does not reopen the helper a second time.
                if (preferences.getBoolean(key, false)) {
                    HelperFactory.setHelper(applicationContext)
                    AppPreferences.removeKey(applicationContext, "backup_restored")
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        initFirstStart()
        // The listener is kept in a field because SharedPreferences does not hold a strong
        // reference to registered listeners.
        AppPreferences.getPrefs(applicationContext).registerOnSharedPreferenceChangeListener(preferencesListener)
        applyLocale(applicationContext)
        AnalyticsTracker.setCollectionEnabled(this, AppPreferences.shouldShowHelpDevelopers(this))
        HelperFactory.setHelper(applicationContext)
        ContextUtils.createNotificationChannels(this)
    }

    private fun initFirstStart() {
        val context = this
        val firstStart = getString(R.string.key_first_start)
        // Only a launch with no stored value writes the key, so it keeps the time of the first
        // start on every later launch.
        if (!AppPreferences.hasKey(context, firstStart)) {
            AppPreferences.putString(context, firstStart, DateHelper.formatDateTime(Calendar.getInstance().getTime()))
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        applyLocale(applicationContext)
    }

    override fun onTerminate() {
        HelperFactory.releaseHelper()
        AppPreferences.getPrefs(applicationContext).unregisterOnSharedPreferenceChangeListener(preferencesListener)
        super.onTerminate()
    }

    private fun applyLocale(context: Context) {
        val locale: String
        // With no saved locale, one is resolved from lang_codes, falling back to default_lang, and
        // saved so that later calls take the else branch.
        if (!AppPreferences.hasKey(context, context.getString(R.string.key_locale))) {
            locale = LocaleUtils.resolveLocale(context, R.array.lang_codes, context.getString(R.string.default_lang))
            AppPreferences.putString(context, context.getString(R.string.key_locale), locale)
        } else {
            // The !! relies on the key checked above being present.
            locale = AppPreferences.getLocale(context)!!
        }
        LocaleUtils.setLocale(context, locale)
    }

}
