/*
 * Tests of the single notice card on the main screen: none on a plain start, a device warning, a
 * rate card gated by thresholds, and a consent card for a free user. Each test sets preferences
 * and database rows, then calls start(), which closes the earlier main screen and launches a new
 * one, and reads the card's text. cardText returns null when the card is not visible. Dismissals
 * animate, so animate() moves the main looper's clock forward before the stored flags are checked.
 * installStoreApp makes the store page intent resolvable, so the rate flow has a target to open.
 */
package com.meldaro.diaries.pro

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.android.vending.billing.StoreBillingService
import com.meldaro.diaries.R
import com.meldaro.diaries.Screen
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.badge.DateHelper
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Event
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.pro.ProApp.app
import com.meldaro.diaries.pro.ProApp.click
import com.meldaro.diaries.pro.ProApp.settle
import com.meldaro.diaries.pro.ProApp.start
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.activities.WebActivity
import com.meldaro.library.gdpr.GDPRActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Calendar
import java.util.Date

/** J20: the notice card on the main screen, on a plain start. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NoticeCardsTest {

    @After
    fun close() = ProApp.closeAll()

    private fun card(main: MainActivity) = main.findViewById<View>(R.id.notification_warning_layout)

    /**
     * Null whenever the card is hidden, so assertNull covers both "no card" and "card collapsed".
     */
    private fun cardText(main: MainActivity) =
            if (card(main).visibility == View.VISIBLE) main.findViewById<TextView>(R.id.notification_warning_text).text.toString() else null

    /** Lets the card's collapse animation run to its end. */
    private fun animate() {
        // idleFor advances the main looper's clock by one second, running the delayed frames of
        // the collapse animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        settle()
    }

    /**
     * The same time of day, days back; 0 gives the current moment.
     */
    private fun daysAgo(days: Int): Date = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -days) }.time

    /**
     * Stores the rate start date as a formatted date-time; the rate card measures its day
     * threshold from it.
     */
    private fun rateDate(days: Int) = AppPreferences.putString(app, app.getString(R.string.key_rate_date), DateHelper.formatDateTime(daysAgo(days)))

    /**
     * Each event is completed now, scheduled today and belongs to the first profile, so each one
     * counts toward the card thresholds.
     */
    private fun completeEvents(count: Int) {
        val helper = HelperFactory.getHelper()
        repeat(count) {
            helper.create(Event(profile = helper.getFirstProfile(), status = EventStatus.Completed, text = "Watered the plants",
                    schedule = daysAgo(0), completed = Date()), Event::class.java)
        }
    }

    /** The store app, which opens the app's store page. */
    private fun installStoreApp() {
        // Registering a resolver for this exact intent lets package manager queries find an app
        // that handles the store page.
        val page = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.packageName))
        shadowOf(app.packageManager).addResolveInfoForIntent(page, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.vending"; name = "StorePage" }
        })
    }

    @Test
    fun aPlainStartWithNothingDueShowsNoCardAndNoNewsBadge() {
        installStoreApp()
        val main = start()
        assertNull(cardText(main))
        // A delta of 0.0 demands exactly zero: no remote news version was recorded.
        assertEquals(0.0, AppPreferences.getNewsRemote(app), 0.0)
        assertFalse(AppPreferences.hasNewNews(app))
        // The first start only records the day the rate and consent counts start from.
        assertTrue(AppPreferences.hasKey(app, app.getString(R.string.key_rate_date)))
        assertNotNull(AppPreferences.getGdprDate(app))
    }

    @Test
    fun deviceWarningOnAListedPhoneCanBeHiddenForGood() {
        // A manufacturer on the app's device list triggers the device warning.
        ShadowBuild.setManufacturer("Xiaomi")
        val main = start()
        val text = cardText(main)!!
        // The text is the warning string, then ": " and the manufacturer.
        assertTrue(text.startsWith(app.getString(R.string.notification_warning_device) + ": Xiaomi"))
        Screen.show(main, "card-device")
        card(main).performClick()
        assertEquals(WebActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        main.findViewById<View>(R.id.notification_warning_close).performClick()
        settle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        animate()
        assertTrue(AppPreferences.isNotificationWarningHandled(app))
        assertNull(cardText(start()))
    }

    @Test
    fun rateCardLeadsToTheStorePage() {
        installStoreApp()
        rateDate(3)
        completeEvents(5)
        val main = start()
        assertEquals(app.getString(R.string.dialog_rate_notification), cardText(main))
        card(main).performClick()
        click(main.window.decorView, app.getString(R.string.dialog_button_yes))
        assertEquals(app.getString(R.string.dialog_rate_app_message), cardText(main))
        click(main.window.decorView, app.getString(R.string.dialog_button_yes))
        animate()
        assertTrue(AppPreferences.isRateHandled(app))
        assertEquals("market://details?id=" + app.packageName, shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun rateCardWaitsForItsThresholdsAndDismissRestartsTheCount() {
        installStoreApp()
        completeEvents(4)
        rateDate(3)
        assertNull(cardText(start()))
        completeEvents(1)
        rateDate(2)
        assertNull(cardText(start()))

        rateDate(3)
        val main = start()
        assertEquals(app.getString(R.string.dialog_rate_notification), cardText(main))
        main.findViewById<View>(R.id.notification_warning_close).performClick()
        animate()
        // Dismissing deletes the rate date, so the day count starts again, and leaves rate
        // unhandled, so the card can come back.
        assertFalse(AppPreferences.hasKey(app, app.getString(R.string.key_rate_date)))
        assertFalse(AppPreferences.isRateHandled(app))
    }

    @Test
    fun gdprCardForAFreeUserWithoutConsentReopensTheConsentScreen() {
        // Consent date three days back and ten completed events, with no consent stored, produce
        // the consent card.
        AppPreferences.setGdprDate(app, daysAgo(3))
        completeEvents(10)
        val main = start()
        assertEquals(app.getString(R.string.gdpr_notification_text), cardText(main))
        // The close button is hidden, so this card cannot be dismissed.
        assertEquals(View.GONE, main.findViewById<View>(R.id.notification_warning_close).visibility)
        // generateSequence stops at the first null, and count() forces it, which empties every
        // start recorded so far.
        generateSequence { shadowOf(main).nextStartedActivity } .count() // the start's own consent ask
        card(main).performClick()
        animate()
        val consent = shadowOf(main).nextStartedActivity
        assertEquals(GDPRActivity::class.java.name, consent.component!!.className)
        // Opened from the card, the consent screen lets back close it, unlike the first-start
        // screen.
        assertTrue(consent.getBooleanExtra("param_can_go_back", false))

        // Pro, as the store told the last start: no card.
        StoreBillingService.setPurchased("pro_version", true)
        start()
        // The consent date is set again after that start, so pro status is the only difference
        // from the free case above.
        AppPreferences.setGdprDate(app, daysAgo(3))
        assertNull(cardText(start()))
    }
}
