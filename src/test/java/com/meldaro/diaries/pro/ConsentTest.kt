/*
 * Tests of the consent screen on a first start and when reopened from settings, and of when the ad
 * SDK starts. Ad start-up is detected from log lines beginning with "initialize" under one log
 * tag, so an empty list means ads never started. consentScreen pops the next for-result request
 * from main, checks its target and request code, and builds that activity. Results go back to main
 * by hand with receiveResult. The @After hook closes the main screens and resets the pro purchase,
 * so no state carries over between tests.
 */
package com.meldaro.diaries.pro

import android.app.Activity
import android.view.View
import com.android.vending.billing.StoreBillingService
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.meldaro.diaries.R
import com.meldaro.diaries.Screen
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.pro.ProApp.app
import com.meldaro.diaries.pro.ProApp.click
import com.meldaro.diaries.pro.ProApp.start
import com.meldaro.diaries.pro.ProApp.settle
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.menu.SettingsFragment
import com.meldaro.library.gdpr.GDPRActivity
import com.meldaro.library.gdpr.GdprConsent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/** J3 (consent) and the ads it leads to. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConsentTest {

    @After
    fun close() = ProApp.closeAll()

    /**
     * Read from the consent library's singleton for this app, which the consent screen's answers
     * update.
     */
    private fun consent() = ConsentInformation.getInstance(app).consentStatus

    /**
     * Each start that initialises ads adds one line, so single() means it happened exactly once.
     */
    private fun adsInitialised() = ShadowLog.getLogsForTag("Appodeal").map { it.msg }.filter { it.startsWith("initialize") }

    /** Opens the consent screen main started for result, and returns it. */
    private fun consentScreen(main: MainActivity): GDPRActivity {
        val request = shadowOf(main).nextStartedActivityForResult
        assertNotNull(request)
        assertEquals(GDPRActivity::class.java.name, request.intent.component!!.className)
        // Main uses this request code to recognise the consent result when it comes back.
        assertEquals(GdprConsent.registrationCode, request.requestCode)
        return Robolectric.buildActivity(GDPRActivity::class.java, request.intent).setup().get()
    }

    @Test
    fun aFirstStartAsksConsentAndTheAnswerStartsAds() {
        val main = start()
        assertTrue(adsInitialised().isEmpty())
        val gdpr = consentScreen(main)
        assertTrue(Screen.show(gdpr, "consent").contains(app.getString(R.string.gdpr_notification_text)))
        // On a first start, back does not close the consent screen; the user must answer.
        gdpr.onBackPressed()
        assertFalse(gdpr.isFinishing)

        gdpr.findViewById<View>(R.id.gdpr_yes).performClick()
        assertTrue(gdpr.isFinishing)
        assertEquals(ConsentStatus.PERSONALIZED, consent())
        assertNotNull(AppPreferences.getGdprDate(app))
        // The two activities are driven separately, so the consent result is handed to main by
        // hand; only after this does main start ads.
        shadowOf(main).receiveResult(gdpr.intent, shadowOf(gdpr).resultCode, shadowOf(gdpr).resultIntent)
        settle()
        assertEquals(Activity.RESULT_OK, shadowOf(gdpr).resultCode)
        assertTrue(adsInitialised().single().endsWith("hasConsent=true"))
        assertTrue(Screen.show(main, "main-ads").contains(app.getString(R.string.navigation_main)))
    }

    @Test
    fun settingsReopenConsentWhereBackLeavesIt() {
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED)
        val main = start()
        // With consent already stored, a start opens no consent screen and starts ads at once.
        assertNull(shadowOf(main).nextStartedActivity)
        assertTrue(adsInitialised().single().endsWith("hasConsent=true"))

        main.findViewById<View>(R.id.navigation_menu).performClick()
        settle()
        click(main.window.decorView, app.getString(R.string.navigation_menu_settings))
        (main.supportFragmentManager.findFragmentByTag(SettingsFragment::class.java.name) as SettingsFragment).listView
                .let { it.scrollToPosition(it.adapter!!.itemCount - 1) }
        settle()
        click(main.window.decorView, app.getString(R.string.settings_gdpr))
        val gdpr = consentScreen(main)
        // Reopened from settings, back closes the screen and leaves the stored consent unchanged.
        gdpr.onBackPressed()
        assertTrue(gdpr.isFinishing)
        assertEquals(ConsentStatus.PERSONALIZED, consent())

        click(main.window.decorView, app.getString(R.string.settings_gdpr))
        val again = consentScreen(main)
        again.findViewById<View>(R.id.gdpr_no).performClick()
        // The "no" answer stores NON_PERSONALIZED.
        assertEquals(ConsentStatus.NON_PERSONALIZED, consent())
    }

    @Test
    fun noAdsForProOrTestingSessions() {
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.NON_PERSONALIZED)
        AppPreferences.putBoolean(app, app.getString(R.string.key_is_testing), true)
        start()
        // Consent is stored, yet the testing flag alone keeps ads from starting.
        assertTrue(adsInitialised().isEmpty())

        AppPreferences.putBoolean(app, app.getString(R.string.key_is_testing), false)
        StoreBillingService.setPurchased("pro_version", true)
        // start closes the earlier screen; with pro bought and testing off, ads still do not
        // start.
        val main = start()
        assertTrue(adsInitialised().isEmpty())
        assertTrue(Screen.show(main, "main-pro").contains(app.getString(R.string.navigation_main)))
    }
}
