package com.meldaro.diaries.menu

import android.app.AlarmManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.support.v14.preference.SwitchPreference
import android.support.v7.app.AlertDialog
import com.android.vending.billing.StoreBillingService
import com.meldaro.diaries.R
import com.meldaro.diaries.Screen
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.logic.schedule.SummaryReceiver
import com.meldaro.diaries.ui.activities.WebActivity
import com.meldaro.diaries.ui.menu.SettingsFragment
import com.meldaro.library.utils.LocaleUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        StoreBillingService.setPurchased("pro_version", false)
    }

    private fun openSettings(): Pair<com.meldaro.diaries.ui.activities.MainActivity, SettingsFragment> {
        val main = Menu.open()
        return main to Menu.tap(main, R.string.key_menu_settings) as SettingsFragment
    }

    @Test
    fun settingsAreStoredAndRead() {
        val (main, settings) = openSettings()
        Screen.show(main, "settings")

        // Defer length: the list shows durations and stores the minutes the alarm defers by
        Menu.tap(main, R.string.prefs_key_defer_length)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("10 min", dialog.listView.adapter.getItem(1).toString())
        dialog.listView.performItemClick(null, 1, 1)
        Menu.idle()
        assertEquals(10, AppPreferences.getDeferLength(app))

        // Help developers turns analytics collection off
        ShadowLog.clear()
        Menu.tap(main, R.string.prefs_key_help_developers)
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg == "setAnalyticsCollectionEnabled false" })

        // Vibrate is stored where the alarm screen reads it
        Menu.tap(main, R.string.prefs_key_vibrate)
        assertFalse(AppPreferences.getBoolean(app, app.getString(R.string.prefs_key_vibrate), true))

        // The notification-problems row opens its help page
        Menu.tap(main, R.string.prefs_key_notification_faq)
        val page = shadowOf(main).nextStartedActivity
        assertEquals(WebActivity::class.java.name, page.component!!.className)
        assertEquals("https://www.example.com/%s/notifications.html?app=Housekeeping Diary", page.getStringExtra("com.meldaro.diaries.web_link"))
        assertTrue(settings.findPreference(app.getString(R.string.prefs_key_notification_faq)).title.startsWith("Device: "))
    }

    @Test
    fun summaryTimesArePickedAndClearedAndTheSummaryAlarmIsSetAgain() {
        val (main, settings) = openSettings()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

        Menu.tap(main, R.string.prefs_key_morning_summary_time)
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(6, 45)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Menu.idle()
        val morning = AppPreferences.getMorningSummaryTime(app)!!
        assertEquals(6 to 45, morning.hours to morning.minutes)
        assertEquals("6:45 AM", settings.findPreference(app.getString(R.string.prefs_key_morning_summary_time)).summary.toString().replace('\u202F', ' '))
        var alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(SummaryReceiver::class.java.name, shadowOf(alarm.operation!!).savedIntent.component!!.className)

        // Clear: the morning summary no longer fires, the evening one (20:00 by default) does
        Menu.tap(main, R.string.prefs_key_morning_summary_time)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        Menu.idle()
        assertNull(AppPreferences.getMorningSummaryTime(app))
        assertEquals(app.getString(R.string.settings_notifications_time_not_set),
                settings.findPreference(app.getString(R.string.prefs_key_morning_summary_time)).summary)
        alarm = alarms.peekNextScheduledAlarm()!!
        assertFalse(shadowOf(alarm.operation!!).savedIntent.getBooleanExtra("com.meldaro.diaries.is_morning", true))
    }

    @Test
    fun withoutProShowUpcomingStaysOnAndTellsItIsAProFeature() {
        val (main, settings) = openSettings()
        AppPreferences.putBoolean(app, app.getString(R.string.prefs_key_show_upcoming), false)
        Menu.tap(main, R.string.prefs_key_show_upcoming)
        val upcoming = settings.findPreference(app.getString(R.string.prefs_key_show_upcoming)) as SwitchPreference
        assertTrue(upcoming.isChecked)
        assertTrue(AppPreferences.getBoolean(app, app.getString(R.string.prefs_key_show_upcoming), false))
        assertTrue(Screen.show(main, "settings-pro-feature").contains("This is a Pro feature"))
    }

    @Test
    fun withProShowUpcomingTurnsOff() {
        StoreBillingService.setPurchased("pro_version", true)
        // The app's own check asks the store's billing service on start
        val main = Menu.open()
        assertTrue(AppPreferences.isPurchased(app))
        val settings = Menu.tap(main, R.string.key_menu_settings) as SettingsFragment
        Menu.tap(main, R.string.prefs_key_show_upcoming)
        assertFalse((settings.findPreference(app.getString(R.string.prefs_key_show_upcoming)) as SwitchPreference).isChecked)
        assertFalse(AppPreferences.getBoolean(app, app.getString(R.string.prefs_key_show_upcoming), true))
    }

    @Test
    fun localeChoice() {
        // The app ships one language, so Settings drops the language row and keeps the rest of General
        val (_, settings) = openSettings()
        assertNull(settings.findPreference(app.getString(R.string.key_locale)))
        assertTrue(settings.findPreference(app.getString(R.string.key_general)) != null)

        // On first start the system language picks the stored one: exact or prefix match, a
        // Cyrillic language gets "ru", anything else the default
        val choices = listOf(Locale("en", "GB"), Locale("uk"), Locale("fr", "FR")).map {
            Locale.setDefault(it)
            LocaleUtils.resolveLocale(app, R.array.lang_codes, app.getString(R.string.default_lang))
        }
        assertEquals(listOf("en", "ru", "en"), choices)
    }
}
