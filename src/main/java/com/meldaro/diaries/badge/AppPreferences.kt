/*
 * Wraps the app's default SharedPreferences with typed getters and setters for user settings and
 * one-time flags. The generic helpers at the top read or write a single key. The named methods
 * below look up their key from a string resource with context.getString and pass it to those
 * helpers, so every call needs a Context. The one-time flags, such as tutorial shown or rate
 * handled, are only ever set to true here, so they act as one-way markers. Some values are
 * encoded: news markers as the raw bits of a double in a Long, dates and times as strings through
 * DateHelper, and the defer length as a numeric string.
 */
package com.meldaro.diaries.badge

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.meldaro.diaries.R
import com.meldaro.diaries.config.AppConfig
import com.meldaro.diaries.db.HelperFactory
import java.util.Date

object AppPreferences {

    /**
     * Every accessor goes through this, so all keys share the app's single default preferences
     * store.
     */
    fun getPrefs(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    fun hasKey(context: Context, key: String): Boolean {
        return getPrefs(context).contains(key)
    }

    fun removeKey(context: Context, key: String) {
        // apply() updates the in-memory copy at once and writes to disk asynchronously, so a read
        // right after sees the new value.
        getPrefs(context).edit().remove(key).apply()
    }

    fun getString(context: Context, key: String, defaultValue: String?): String? {
        return getPrefs(context).getString(key, defaultValue)
    }

    fun getLong(context: Context, key: String, defaultValue: Long): Long {
        return getPrefs(context).getLong(key, defaultValue)
    }

    fun getBoolean(context: Context, key: String, defaultValue: Boolean): Boolean {
        return getPrefs(context).getBoolean(key, defaultValue)
    }

    fun putString(context: Context, key: String, value: String) {
        getPrefs(context).edit().putString(key, value).apply()
    }

    fun putLong(context: Context, key: String, value: Long) {
        getPrefs(context).edit().putLong(key, value).apply()
    }

    fun putBoolean(context: Context, key: String, value: Boolean) {
        getPrefs(context).edit().putBoolean(key, value).apply()
    }

    fun setCurrentProfile(context: Context, id: Long) {
        val key = context.getString(R.string.key_current_profile)
        putLong(context, key, id)
    }

    fun getCurrentProfileId(context: Context, canCreateProfile: Boolean = false): Long {
        val key = context.getString(R.string.key_current_profile)
        // A missing key yields 1, not -1, so the database fallback below runs only when -1 was
        // explicitly stored.
        var profileId = getLong(context, key, 1L)

        // No stored profile: fall back to the first profile in the database
        if (profileId == -1L && canCreateProfile) {
            // The fallback runs only when the caller passes canCreateProfile = true. The !! throws
            // if getFirstProfile returns null, so at least one profile must exist. The found id is
            // returned but not written back.
            profileId = HelperFactory.getHelper().getFirstProfile()?.id!!
        }
        return profileId
    }

    fun isAlarmTutorialShown(context: Context): Boolean {
        val key = context.getString(R.string.key_alarm_tutorial_shown)
        return getBoolean(context, key, false)
    }

    fun setAlarmTutorialShown(context: Context) {
        val key = context.getString(R.string.key_alarm_tutorial_shown)
        putBoolean(context, key, true)
    }

    fun isTutorialShown(context: Context): Boolean {
        val key = context.getString(R.string.key_tutorial_shown)
        return getBoolean(context, key, false)
    }

    fun setTutorialShown(context: Context) {
        val key = context.getString(R.string.key_tutorial_shown)
        putBoolean(context, key, true)
    }

    /**
     * The setting is stored as a string and parsed to Int here. For example, "30" gives 30, while
     * "abc" is logged and gives 15.
     */
    fun getDeferLength(context: Context): Int {
        val key = context.getString(R.string.prefs_key_defer_length)
        val defaultValue = "15"
        var result = 15

        try {
            val prefs = getString(context, key, defaultValue)
            result = prefs!!.toInt()
        } catch (e: NumberFormatException) {
            Logger.logThrowable(e)
            result = 15
        }

        return result
    }

    fun isPurchased(context: Context): Boolean {
        return getBoolean(context, context.getString(R.string.key_purchased), false)
    }

    fun isTesting(context: Context): Boolean {
        return getBoolean(context, context.getString(R.string.key_is_testing), false)
    }

    fun isAutoprolongDescriptionClosed(context: Context): Boolean {
        return getBoolean(context, context.getString(R.string.key_autoprolong_description_closed), false)
    }

    fun setAutoprolongDescriptionClosed(context: Context) {
        putBoolean(context, context.getString(R.string.key_autoprolong_description_closed), true)
    }

    fun isNotificationWarningHandled(context: Context): Boolean {
        val key = context.getString(R.string.key_notification_warning_handled)
        return getBoolean(context, key, false)
    }

    fun setNotificationWarningHandled(context: Context) {
        val key = context.getString(R.string.key_notification_warning_handled)
        putBoolean(context, key, true)
    }

    fun isAvatarHintHandled(context: Context): Boolean {
        val key = context.getString(R.string.key_avatar_hint_handled)
        return getBoolean(context, key, false)
    }

    fun setAvatarHintHandled(context: Context) {
        val key = context.getString(R.string.key_avatar_hint_handled)
        putBoolean(context, key, true)
    }

    fun isRateHandled(context: Context): Boolean {
        val key = context.getString(R.string.key_rate_handled)
        return getBoolean(context, key, false)
    }

    fun setRateHandled(context: Context) {
        val key = context.getString(R.string.key_rate_handled)
        putBoolean(context, key, true)
    }

    fun getLocale(context: Context): String? {
        val key = context.getString(R.string.key_locale)
        val defaultValue = context.getString(R.string.default_lang)

        return getString(context, key, defaultValue)
    }

    fun shouldShowHelpDevelopers(context: Context): Boolean {
        // The housekeeping configuration always hides this, whatever the user chose. Otherwise the
        // prompt shows by default until the preference is set to false.
        return if (AppConfig.isHousekeeping())
            false
        else
            getBoolean(context, context.getString(R.string.prefs_key_help_developers), true)
    }

    // News markers are stored as the raw bits of a double
    fun setNewsLocal(context: Context, value: Double) {
        // toRawBits keeps the exact double in a Long slot, so getNewsLocal reads back the same
        // value bit for bit.
        putLong(context, context.getString(R.string.key_news_local), value.toRawBits())
    }

    fun getNewsLocal(context: Context): Double {
        // An unset key gives raw bits 0, which decodes to 0.0.
        return Double.fromBits(getLong(context, context.getString(R.string.key_news_local), 0))
    }

    fun setNewsRemote(context: Context, value: Double) {
        putLong(context, context.getString(R.string.key_news_remote), value.toRawBits())
    }

    fun getNewsRemote(context: Context): Double {
        return Double.fromBits(getLong(context, context.getString(R.string.key_news_remote), 0))
    }

    fun hasNewNews(context: Context): Boolean {
        // Local and remote are compared as decoded doubles. With both unset, each is 0.0 and this
        // is false. After setNewsRemote(2.0) with no local value, 0.0 differs from 2.0 and this is
        // true.
        return getNewsLocal(context) != getNewsRemote(context)
    }

    fun getGdprDate(context: Context): Date? {
        val defaultValue: String? = null
        // With no stored date, null is passed to DateHelper.parseDateTime.
        return DateHelper.parseDateTime(getString(context, context.getString(R.string.key_gdpr_date), defaultValue))
    }

    fun setGdprDate(context: Context, date: Date) {
        val key = context.getString(R.string.key_gdpr_date)
        putString(context, key, DateHelper.formatDateTime(date))
    }

    fun isBackupAuto(context: Context): Boolean {
        val key = context.getString(R.string.key_backup_auto)
        return getBoolean(context, key, false)
    }

    fun isBackupToCloud(context: Context): Boolean {
        val key = context.getString(R.string.key_backup_to_cloud)
        return getBoolean(context, key, false)
    }

    fun isShared(context: Context): Boolean {
        return getBoolean(context, context.getString(R.string.key_shared), false)
    }

    fun setShared(context: Context) {
        val key = context.getString(R.string.key_shared)
        putBoolean(context, key, true)
    }

    fun getMorningSummaryTime(context: Context): Date? {
        val defaultValue = "8:00"
        // The "8:00" default applies only while the key is absent, because a stored empty string
        // is returned as-is.
        return DateHelper.parseTime(getString(context,
                context.getString(R.string.prefs_key_morning_summary_time), defaultValue))
    }

    fun setMorningSummaryTime(context: Context, date: Date?) {
        val key = context.getString(R.string.prefs_key_morning_summary_time)
        // Clearing the time stores an empty string rather than removing the key. After that, reads
        // get "" and not the "8:00" default.
        val value = if (date == null) "" else DateHelper.formatTime(date)

        putString(context, key, value)
    }

    fun getEveningSummaryTime(context: Context): Date? {
        val defaultValue = "20:00"
        return DateHelper.parseTime(getString(context, context.getString(R.string.prefs_key_evening_summary_time), defaultValue))
    }

    fun setEveningSummaryTime(context: Context, date: Date?) {
        val key = context.getString(R.string.prefs_key_evening_summary_time)
        // Like the morning setter, null stores "" and hides the "20:00" default from later reads.
        val value = if (date == null) "" else DateHelper.formatTime(date)

        putString(context, key, value)
    }
}
