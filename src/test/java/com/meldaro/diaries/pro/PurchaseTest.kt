/*
 * Tests of buying pro through the purchase screen, and of how starts sync the stored purchase with
 * the store. buy drives one whole purchase: it taps Buy and reads main's intent sender request. It
 * then pops the store's buy activity from the app's started list and builds it, and passes its
 * result back to main with the request's code. Whether that dialog reports a purchase depends on
 * the store's purchased flag at that moment. closeAll after each test resets the flag and closes
 * the screens, so purchases don't carry over.
 */
package com.meldaro.diaries.pro

import android.app.Activity
import android.content.Intent
import android.view.View
import com.android.vending.billing.StoreBillingService
import com.meldaro.diaries.R
import com.meldaro.diaries.Screen
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.pro.ProApp.app
import com.meldaro.diaries.pro.ProApp.click
import com.meldaro.diaries.pro.ProApp.start
import com.meldaro.diaries.pro.ProApp.settle
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.purchase.PurchaseFragment
import com.meldaro.library.gdpr.GDPRActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PurchaseTest {

    @After
    fun close() = ProApp.closeAll()

    /**
     * Opens the menu tab, taps the purchase row and checks that the container now holds
     * PurchaseFragment.
     */
    private fun openPurchaseScreen(main: MainActivity) {
        main.findViewById<View>(R.id.navigation_menu).performClick()
        settle()
        click(main.window.decorView, app.getString(R.string.navigation_menu_purchase))
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.container) is PurchaseFragment)
    }

    /** The store's purchase dialog the buy intent started. */
    private fun storeDialog() = generateSequence { shadowOf(app).nextStartedActivity }
            .first { it.component!!.className == StoreBillingService.BuyActivity::class.java.name }

    /** Taps Buy and runs the store's purchase dialog the buy intent opens; returns the screen's texts after. */
    private fun buy(main: MainActivity, boughtInTheDialog: Boolean = false): List<String> {
        main.findViewById<View>(R.id.purchase_buy_button).performClick()
        // The request code main used, needed to route the dialog's result back to the same
        // handler.
        val request = shadowOf(main).lastIntentSenderRequest
        // Started activities are popped from the application, not main, until the buy activity
        // turns up.
        val dialogIntent = storeDialog()
        if (boughtInTheDialog) StoreBillingService.setPurchased("pro_version", true)
        val dialog = Robolectric.buildActivity(StoreBillingService.BuyActivity::class.java, dialogIntent).setup().get()
        // The dialog sets its result and finishes during setup.
        assertTrue(dialog.isFinishing)
        // Hands the dialog's result code and intent to main's onActivityResult under the original
        // request code.
        shadowOf(main).callOnActivityResult(request.requestCode, shadowOf(dialog).resultCode, shadowOf(dialog).resultIntent)
        settle()
        return Screen.show(main, "purchase")
    }

    @Test
    fun buyProFromTheMenu() {
        val main = start()
        openPurchaseScreen(main)
        assertTrue(buy(main).contains(app.getString(R.string.purchase_cancelled)))
        assertFalse(AppPreferences.isPurchased(app))

        val texts = buy(main, boughtInTheDialog = true)
        assertTrue(texts.contains(app.getString(R.string.purchase_success)))
        assertTrue(AppPreferences.isPurchased(app))
        // After a purchase the back stack is empty, and the menu no longer lists the purchase row.
        assertEquals(0, main.supportFragmentManager.backStackEntryCount)
        main.findViewById<View>(R.id.navigation_menu).performClick()
        settle()
        assertFalse(Screen.show(main, "menu-pro").contains(app.getString(R.string.navigation_menu_purchase)))
    }

    @Test
    fun buyingWhatTheStoreAlreadyListsRecordsProAndAFailedFlowSaysSo() {
        val main = start()
        openPurchaseScreen(main)
        main.findViewById<View>(R.id.purchase_buy_button).performClick()
        // Popped but never built, to stand for the system closing the dialog with no answer.
        storeDialog() // closed by the system with no answer:
        val request = shadowOf(main).lastIntentSenderRequest
        // A canceled result with no data shows the failed message, not the cancelled one the
        // dialog itself reports.
        shadowOf(main).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, null)
        settle()
        assertTrue(Screen.show(main, "purchase-failed").contains(app.getString(R.string.purchase_failed)))
        // An OK result under request code 181 with a RESPONSE_CODE extra still leaves pro
        // unrecorded.
        shadowOf(main).callOnActivityResult(181, Activity.RESULT_OK, Intent().putExtra("RESPONSE_CODE", 6))
        settle()
        assertFalse(AppPreferences.isPurchased(app))

        // Bought on another phone: the store owns it, this app has not recorded it yet.
        StoreBillingService.setPurchased("pro_version", true)
        main.findViewById<View>(R.id.purchase_buy_button).performClick()
        settle()
        // Same request object: with the store already listing pro, the tap starts no new purchase
        // flow.
        assertSame(request, shadowOf(main).lastIntentSenderRequest)
        assertTrue(Screen.show(main, "purchase-owned").contains(app.getString(R.string.error_purchase_already_owned)))
        // Instead, the tap records pro from what the store lists.
        assertTrue(AppPreferences.isPurchased(app))
    }

    @Test
    fun eachStartTakesProFromTheStoreBothWays() {
        StoreBillingService.setPurchased("pro_version", true)
        start()
        assertTrue(AppPreferences.isPurchased(app))
        // With pro bought, the start opens no other screen, such as consent.
        assertNull(shadowOf(app).nextStartedActivity)

        StoreBillingService.setPurchased("pro_version", false)
        start()
        // The next start clears pro again once the store no longer lists it.
        assertFalse(AppPreferences.isPurchased(app))
    }

    @Test
    fun withoutTheStoreTheAppGoesOnAsNotBought() {
        // Binding to the billing service fails, and start skips installing the store; the app then
        // treats pro as not bought and goes on to the consent screen.
        shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND")
        val main = start(withStore = false)
        assertFalse(AppPreferences.isPurchased(app))
        assertEquals(GDPRActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
