/*
 * Builds the settings screen from the settings XML and wires each preference to its behaviour, in
 * one pass when the fragment creates its preferences. Some entries are removed when they do not
 * apply: a language picker with only one choice, and the consent entry before any consent decision
 * exists. Morning and evening summary times share bindSummaryTime, which keeps stored time,
 * preference summary and the scheduled summary in step. The sound summary is computed from stored
 * preferences and refreshed in onResume, so it shows the current value after returning from the
 * sound picker.
 */
package com.meldaro.diaries.ui.menu

import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v14.preference.SwitchPreference
import android.support.v7.preference.ListPreference
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceCategory
import android.support.v7.preference.PreferenceGroup
import android.support.v7.preference.PreferenceScreen

import com.meldaro.diaries.R
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.badge.ContextUtils
import com.meldaro.diaries.badge.DateHelper
import com.meldaro.diaries.badge.StringChecks
import com.meldaro.diaries.logic.analytics.AnalyticsTracker
import com.meldaro.diaries.logic.backup.BackupFragment
import com.meldaro.diaries.logic.schedule.NotificationScheduler
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.activities.sound.CustomSoundPickerActivity
import com.meldaro.diaries.ui.dialogs.TimePickerFactory
import com.meldaro.diaries.ui.list.BasePreferenceFragment
import com.meldaro.library.gdpr.GdprConsent
import com.meldaro.library.utils.ActivityUtils
import com.meldaro.library.utils.LocaleUtils
import com.meldaro.library.utils.intent.IntentExtra

import java.util.Date

class SettingsFragment : BasePreferenceFragment() {

    override fun onCreatePreferencesFix(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings, rootKey)

        // Language chose
        val localePref = findPreference(getString(R.string.key_locale)) as ListPreference
        val locales = localePref.entryValues
        // The language picker is kept only when there is more than one locale value to pick from.
        // Otherwise it is removed, and if that leaves the general category empty, the category is
        // removed from the root screen as well.
        if (locales.size > 1) {
            localePref.setOnPreferenceChangeListener(Preference.OnPreferenceChangeListener { _, newValue ->
                return@OnPreferenceChangeListener if (localePref.value == newValue) {
                    false
                } else {
                    LocaleUtils.setLocale(context, newValue.toString())
                    ActivityUtils.restart(activity!!, IntentExtra(IntentExtra.Type.BOOLEAN, "com.meldaro.diaries.start_settings", true))
                    true
                }
            })
        } else {
            val general = findPreference(getString(R.string.key_general)) as PreferenceCategory
            general.removePreference(localePref)
            if (general.preferenceCount == 0) {
                val root = findPreference(getString(R.string.key_settings_root)) as PreferenceScreen
                root.removePreference(general)
            }
        }

        // Defer length
        val deferLengthPref = findPreference(getString(R.string.prefs_key_defer_length)) as ListPreference
        // Entries and entry values must line up by index. Each label is the duration formatted
        // from the raw string at the same position, while the raw string itself stays the stored
        // value.
        val deferLengths = resources.getStringArray(R.array.defer_length)
        val deferLengthNames = arrayOfNulls<String>(deferLengths.size)
        for (i in 0 until deferLengths.size) {
            deferLengthNames[i] = DateHelper.formatDuration(deferLengths[i], context!!)
        }
        deferLengthPref.entries = deferLengthNames
        deferLengthPref.entryValues = deferLengths

        //Help developers
        val analyticPref = findPreference(getString(R.string.prefs_key_help_developers))
        // The new value is cast to Boolean, so this preference must hold a two-state value.
        // Returning true lets the new state be saved as well as passed to the analytics tracker.
        analyticPref.setOnPreferenceChangeListener(Preference.OnPreferenceChangeListener { _, newValue ->
            AnalyticsTracker.setCollectionEnabled(context!!, newValue as Boolean)
            true
        })

        //Morning summary time
        bindSummaryTime(R.string.prefs_key_morning_summary_time, true)

        //Evening summary time
        bindSummaryTime(R.string.prefs_key_evening_summary_time, false)

        // GDPR
        val gdprPref = findPreference(getString(R.string.key_settings_gdpr))
        // The consent entry is shown only after a consent decision exists; clicking it shows the
        // consent screen again through GdprConsent.
        if (GdprConsent.hasConsentDecision(context)) {
            gdprPref.setOnPreferenceClickListener(Preference.OnPreferenceClickListener {
                GdprConsent.showIfNeeded(activity, true, GdprConsent.gdprShowScreenSettings, null)
                true
            })
        } else {
            val other = findPreference(getString(R.string.key_settings_other)) as PreferenceGroup
            other.removePreference(gdprPref)
        }

        // For a non-purchased app the upcoming switch is forced on, both in stored preferences and
        // on screen, each time this screen is built. The click listener sets it back to checked
        // and shows a pro-feature warning, so the switch stays on.
        if (!AppPreferences.isPurchased(context!!)) {
            // Upcoming
            val timeIntervalPref = findPreference(getString(R.string.prefs_key_show_upcoming)) as SwitchPreference
            AppPreferences.putBoolean(context!!, getString(R.string.prefs_key_show_upcoming), true)
            timeIntervalPref.isChecked = true
            timeIntervalPref.setOnPreferenceClickListener(Preference.OnPreferenceClickListener {
                timeIntervalPref.isChecked = true
                Snackbar.make(view!!, R.string.warning_pro_feature, Snackbar.LENGTH_SHORT).show()
                false
            })
        }


        // Backup
        findPreference(getString(R.string.key_backup)).setOnPreferenceClickListener(Preference.OnPreferenceClickListener {
            (activity as MainActivity).showFragment(BackupFragment(), addToBackStack = false, slideIn = true)
            true
        })

        val notificationFaq = findPreference(getString(R.string.prefs_key_notification_faq))
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // The title reads "label: manufacturer"; the model is used only when the manufacturer is
        // null.
        notificationFaq.title = String.format("%s: %s", getString(R.string.notification_warning_device), manufacturer ?: model)
        notificationFaq.setOnPreferenceClickListener(Preference.OnPreferenceClickListener {
            // The help link is the link string with the app name appended.
            val link = getString(R.string.link_notifications_problem) + getString(R.string.app_name)
            val title = getString(R.string.settings_group_notifications)
            ContextUtils.startWebActivity(context!!, link, title)
            true
        })

        val soundPref = findPreference(getString(R.string.prefs_key_sound))
        soundPref.setOnPreferenceClickListener(Preference.OnPreferenceClickListener {
            launchSoundPicker()
            true
        })
    }

    /**
     * Binds one summary-time preference; isMorning picks which stored time is read and written.
     * The summary is set at binding time, and each pick or clear updates the stored time, the
     * summary and the summary schedule together.
     */
    fun bindSummaryTime(keyResId: Int, isMorning: Boolean) {
        // A local function, so each call reads the current stored value instead of a copy taken at
        // binding.
        fun storedTime() = if (isMorning) AppPreferences.getMorningSummaryTime(context!!) else AppPreferences.getEveningSummaryTime(context!!)
        val date = storedTime()
        val timePref: Preference = findPreference(getString(keyResId))
        val text = if (date == null) getString(R.string.settings_notifications_time_not_set) else DateHelper.formatDateNoMidnight(context!!, date)
        timePref.summary = text
        timePref.setOnPreferenceClickListener(Preference.OnPreferenceClickListener {
            val timePickerFactory = TimePickerFactory(object : TimePickerFactory.TimeSetListener {
                override fun onTimeChanged(selectedTime: Date) {
                    if (isMorning) {
                        AppPreferences.setMorningSummaryTime(context!!, selectedTime)
                    } else {
                        AppPreferences.setEveningSummaryTime(context!!, selectedTime)
                    }
                    // The clicked preference is the same one bound above. Rescheduling comes after
                    // the time is stored, so the scheduler sees the new time.
                    it.summary = DateHelper.formatDateNoMidnight(context!!, selectedTime)
                    NotificationScheduler().scheduleSummary(context!!)
                }
            })
            // The time is read again here, as a pick or clear since binding changes it. With no
            // stored time the picker opens at 8:00 for the morning and 20:00 for the evening; the
            // parse of these fixed strings is asserted non-null.
            val parsed = storedTime() ?: DateHelper.parseTime(if (isMorning) "8:00" else "20:00")!!
            val timePickerDialog = timePickerFactory.createDialog(context!!, parsed)

            // The neutral button clears the time: it stores null, reschedules so the summary
            // reflects the cleared time, then shows the not-set text.
            timePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.dialog_button_clear)) { _, _ ->
                if (isMorning) {
                    AppPreferences.setMorningSummaryTime(context!!, null)
                } else {
                    AppPreferences.setEveningSummaryTime(context!!, null)
                }
                NotificationScheduler().scheduleSummary(context!!)
                it.summary = getString(R.string.settings_notifications_time_not_set)
            }
            timePickerDialog.show()
            true
        })
    }

    private fun launchSoundPicker() {
        val intent = Intent(context, CustomSoundPickerActivity::class.java)
        startActivity(intent)
    }

    /**
     * Picks the sound summary in three cases. An empty stored path shows the none text. A
     * non-blank path shows the stored sound name; when no name is stored yet, the custom label is
     * written as the name and shown. Any other value shows the default text.
     */
    private fun getSoundSummary(): String {
        val soundPath = AppPreferences.getString(context!!, getString(R.string.prefs_key_sound), null)
        return when {
            "" == soundPath -> getString(R.string.settings_sound_none)
            StringChecks.isNotBlank(soundPath) -> {
                val key = getString(R.string.prefs_key_sound_name)
                if (AppPreferences.hasKey(context!!, key)) {
                    AppPreferences.getString(context!!, key, getString(R.string.settings_sound_custom))!!
                } else {
                    AppPreferences.putString(context!!, key, getString(R.string.settings_sound_custom))
                    getString(R.string.settings_sound_custom)
                }
            }
            else -> getString(R.string.settings_sound_default)
        }
    }

    /**
     * Runs on each resume, so the sound summary is refreshed after returning from the sound picker
     * started by launchSoundPicker.
     */
    override fun onResume() {
        super.onResume()
        val sound = findPreference(getString(R.string.prefs_key_sound))
        sound.summary = getSoundSummary()
    }

    override fun getTitleResId(): Int {
        return R.string.navigation_menu_settings
    }

}
