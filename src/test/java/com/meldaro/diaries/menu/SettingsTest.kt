/*
 * Opens Settings from the Menu tab and checks what each preference row stores or starts: the
 * defer-length list, analytics logging, vibrate, the help page, the morning and evening summary
 * alarms, the Pro-only show-upcoming switch and the language choice. Menu.tap finds a row by its
 * key and clicks it, then idles the main looper. Dialogs are reached through
 * ShadowDialog.getLatestDialog, and started activities and alarms through Robolectric shadows. Pro
 * status comes from the store billing stub. It is set before the app starts and reset after every
 * test.
 */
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
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.logic.schedule.SummaryReceiver
import com.meldaro.diaries.main.Home
import com.meldaro.diaries.ui.activities.MainActivity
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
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
        // Puts the billing stub back to not purchased, so the Pro purchase made in one test cannot
        // carry into the next.
        StoreBillingService.setPurchased("pro_version", false)
    }

    private fun openSettings(): Pair<MainActivity, SettingsFragment> {
        val main = Menu.open()
        return main to Menu.tap(main, R.string.key_menu_settings) as SettingsFragment
    }

    @Test
    fun settingsAreStoredAndRead() {
        val (main, settings) = openSettings()
        Screen.show(main, "settings")

        // Defer length: the list shows durations and stores the minutes the alarm defers by
        Menu.tap(main, R.string.prefs_key_defer_length)
        // The defer-length row opens a list dialog. Its entry at position 1 reads "10 min", and
        // clicking it stores 10 as the minutes.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("10 min", dialog.listView.adapter.getItem(1).toString())
        dialog.listView.performItemClick(null, 1, 1)
        Menu.idle()
        assertEquals(10, AppPreferences.getDeferLength(app))

        // Help developers turns analytics collection off
        ShadowLog.clear()
        Menu.tap(main, R.string.prefs_key_help_developers)
        // ShadowLog records the analytics log line written when the switch turns off, which is how
        // the change is seen without a real analytics service.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg == "setAnalyticsCollectionEnabled false" })

        // Vibrate is stored where the alarm screen reads it
        Menu.tap(main, R.string.prefs_key_vibrate)
        // The default passed here is true, so a false result shows that the tap actually wrote
        // false.
        assertFalse(AppPreferences.getBoolean(app, app.getString(R.string.prefs_key_vibrate), true))

        // The notification-problems row opens its help page
        Menu.tap(main, R.string.prefs_key_notification_faq)
        val page = shadowOf(main).nextStartedActivity
        assertEquals(WebActivity::class.java.name, page.component!!.className)
        assertEquals("https://www.example.com/%s/notifications.html?app=Housekeeping Diary", page.getStringExtra("com.meldaro.diaries.web_link"))
        // The same row's title carries device details, starting with "Device: ".
        assertTrue(settings.findPreference(app.getString(R.string.prefs_key_notification_faq)).title.startsWith("Device: "))
    }

    @Test
    fun summaryTimesArePickedAndClearedAndTheSummaryAlarmIsSetAgain() {
        val (main, settings) = openSettings()
        // Alarms set through the shadow AlarmManager can be inspected after each change.
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

        Menu.tap(main, R.string.prefs_key_morning_summary_time)
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(6, 45)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Menu.idle()
        val morning = AppPreferences.getMorningSummaryTime(app)!!
        assertEquals(6 to 45, morning.hours to morning.minutes)
        // The U+202F narrow no-break space is replaced with a plain space, so the check holds
        // whichever space the formatter puts before AM.
        assertEquals("6:45 AM", settings.findPreference(app.getString(R.string.prefs_key_morning_summary_time)).summary.toString().replace('\u202F', ' '))
        var alarm = alarms.peekNextScheduledAlarm()!!
        // Saving a time sets the summary alarm again, and its pending intent goes to
        // SummaryReceiver.
        assertEquals(SummaryReceiver::class.java.name, shadowOf(alarm.operation!!).savedIntent.component!!.className)

        // Clear: the morning summary no longer fires, the evening one (20:00 by default) does
        Menu.tap(main, R.string.prefs_key_morning_summary_time)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        Menu.idle()
        assertNull(AppPreferences.getMorningSummaryTime(app))
        assertEquals(app.getString(R.string.settings_notifications_time_not_set),
                settings.findPreference(app.getString(R.string.prefs_key_morning_summary_time)).summary)
        alarm = alarms.peekNextScheduledAlarm()!!
        // The default is true, so false shows that the next alarm is now the evening summary, not
        // the morning one.
        assertFalse(shadowOf(alarm.operation!!).savedIntent.getBooleanExtra("com.meldaro.diaries.is_morning", true))
    }

    @Test
    fun withoutProShowUpcomingStaysOnAndTellsItIsAProFeature() {
        val (main, settings) = openSettings()
        // The switch is stored as off first, so the later true proves the tap turned it back on
        // rather than leaving an old value.
        AppPreferences.putBoolean(app, app.getString(R.string.prefs_key_show_upcoming), false)
        Menu.tap(main, R.string.prefs_key_show_upcoming)
        val upcoming = settings.findPreference(app.getString(R.string.prefs_key_show_upcoming)) as SwitchPreference
        assertTrue(upcoming.isChecked)
        assertTrue(AppPreferences.getBoolean(app, app.getString(R.string.prefs_key_show_upcoming), false))
        // Screen.show returns the texts on screen, which must include the Pro-feature notice.
        assertTrue(Screen.show(main, "settings-pro-feature").contains("This is a Pro feature"))
    }

    @Test
    fun withProShowUpcomingTurnsOff() {
        // Set before Menu.open, because the purchase is read from the billing service when the app
        // starts.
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
    @Config(qualifiers = "ru")
    fun aRussianDeviceStartsInRussianWithRussianCategories() {
        val main = Home.launch().get()
        assertEquals("ru", AppPreferences.getLocale(app))
        // With the device set to Russian, the first start stores "ru", and the screen and the
        // seeded categories appear in Russian.
        assertTrue(Screen.show(main, "first-start-ru").containsAll(listOf("Мой дом", "Главная")))
        assertTrue(HelperFactory.getHelper().getCategories().map { it.name }.containsAll(listOf("Уборка", "Протирка пыли", "Другое")))
    }

    /** Picks a language in Settings and returns the activity the app restarts into, if it does. */
    private fun pickLanguage(main: MainActivity, index: Int): MainActivity? {
        // Clearing first means a restart found below can only come from this pick.
        shadowOf(main).clearNextStartedActivities()
        Menu.tap(main, R.string.key_locale)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, index, index.toLong())
        Menu.idle()
        // No started activity means the app did not restart, and the caller gets null.
        val restart = shadowOf(main).nextStartedActivity ?: return null
        assertTrue(main.isFinishing)
        // The restart intent is built into a fresh MainActivity to play the restarted app, and the
        // old one must already be finishing.
        return Robolectric.buildActivity(MainActivity::class.java, restart).setup().get().also { Home.settle() }
    }

    @Test
    fun localeChoice() {
        // Picking the current language does nothing; another one is stored and the app restarts
        // on Settings in it
        val (main, _) = openSettings()
        // Index 0 is the language already in use, English, so nothing restarts.
        assertNull(pickLanguage(main, 0))
        val ru = pickLanguage(main, 1)!!
        assertEquals("ru", AppPreferences.getLocale(app))
        assertTrue(Menu.top(ru) is SettingsFragment)
        assertTrue(Screen.show(ru, "settings-ru").containsAll(listOf("Настройки", "Язык", "Русский")))
        val en = pickLanguage(ru, 0)!!
        assertEquals("en", AppPreferences.getLocale(app))
        assertTrue(Screen.show(en, "settings-en").containsAll(listOf("Settings", "Language", "English")))

        // On first start the system language picks the stored one: exact or prefix match, a
        // Cyrillic language gets "ru", anything else the default
        val choices = listOf(Locale("en", "GB"), Locale("uk", "UA"), Locale("fr", "FR")).map {
            Locale.setDefault(it)
            LocaleUtils.resolveLocale(app, R.array.lang_codes, app.getString(R.string.default_lang))
        }
        // en_GB matches "en" by prefix, uk_UA is Cyrillic and gets "ru", and fr_FR matches
        // nothing, so it falls back to the default "en".
        assertEquals(listOf("en", "ru", "en"), choices)
    }
}
