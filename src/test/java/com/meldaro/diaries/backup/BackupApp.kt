package com.meldaro.diaries.backup

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.vending.billing.StoreBillingService
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.android.gms.auth.api.signin.internal.zzp
import com.google.android.gms.drive.Drive
import com.meldaro.diaries.R
import com.meldaro.diaries.Store
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.RegimeController
import com.meldaro.diaries.entities.Reminder
import com.meldaro.diaries.entities.ReminderTime
import com.meldaro.diaries.ui.activities.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import java.util.Date

// Starting the app and reaching Settings -> Backup as a user does, for the backup tests.

private val app get() = RuntimeEnvironment.getApplication()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Lets the main looper run until the condition holds; background tasks run on their own threads meanwhile. */
fun waitFor(what: String, millis: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    idle()
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
        idle()
    }
}

fun start(intent: Intent): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

/** A launcher start after the tutorial, with the store app there to answer the Pro check. */
fun launch(): ActivityController<MainActivity> {
    AppPreferences.setTutorialShown(app)
    Store.install()
    return start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
}

/** Pro comes only from the store stand-in, recorded by the app's own start-up check. */
fun launchPro(): ActivityController<MainActivity> {
    StoreBillingService.setPurchased("pro_version", true)
    return launch().also { waitFor("the Pro check") { AppPreferences.isPurchased(app) } }
}

/** Play services keep the signed-in account in memory from test to test: each test starts signed out. */
fun closeAll() {
    StoreBillingService.setPurchased("pro_version", false)
    GoogleSignIn.getClient(app, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut()
}

fun grantStorage() = shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

/** Menu tab -> Settings -> Backup and restore. */
fun openBackup(main: MainActivity): MainActivity {
    click(main, main.getString(R.string.navigation_menu))
    click(main, main.getString(R.string.navigation_menu_settings))
    click(main, main.getString(R.string.settings_backup))
    return main
}

/** Taps the row or button that shows the text. */
fun click(activity: Activity, text: String) {
    val view = showing(activity.window.decorView, text).mapNotNull { tappable(it) }.firstOrNull()
            ?: throw AssertionError("nothing to tap shows \"$text\"")
    view.performClick()
    idle()
}

/** How many visible views show the text (a snackbar repeating a heading makes two). */
fun shown(activity: Activity, text: String) = showing(activity.window.decorView, text).size

private fun showing(view: View, text: String): List<View> {
    if (!view.isShown) return emptyList()
    if (view is TextView && view.text.toString() == text) return listOf(view)
    if (view is ViewGroup) return (0 until view.childCount).flatMap { showing(view.getChildAt(it), text) }
    return emptyList()
}

private fun tappable(view: View): View? {
    var up: Any? = view
    while (up is View) {
        if (up.isClickable) return up
        up = up.parent
    }
    return null
}

/**
 * What the sign-in screen does when the user picks an account for the app's Drive folder scope:
 * play-services-auth's store (internal.zzp) saves it with Storage and keeps it as the last signed-in account.
 */
fun saveSignedInAccount() {
    val account = GoogleSignInAccount.zaa(JSONObject()
            .put("id", "1")
            .put("email", "user@mail.example")
            .put("expirationTime", (System.currentTimeMillis() / 1000 + 3600).toString())
            .put("obfuscatedIdentifier", "user")
            .put("grantedScopes", JSONArray().put(Drive.SCOPE_APPFOLDER.scopeUri))
            .toString())
    val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestScopes(Drive.SCOPE_APPFOLDER).build()
    zzp.zzd(app).zzc(options, account)
}

/** The sign-in request the app started, skipping other screens started meanwhile. */
fun signInRequest(main: MainActivity): ShadowActivity.IntentForResult =
        generateSequence { shadowOf(main).nextStartedActivityForResult }
                .first { it.intent.component!!.className == SignInHubActivity::class.java.name }

fun addReminder(text: String) {
    val helper = HelperFactory.getHelper()
    val reminder = Reminder(profile = helper.getFirstProfile(), text = text, startDate = Date())
    reminder.regimeController.daysCount = 7
    reminder.completeDate = reminder.calculateEndDate()
    helper.create(reminder.regimeController.reminderTime, ReminderTime::class.java)
    helper.create(reminder.regimeController, RegimeController::class.java)
    helper.create(reminder, Reminder::class.java)
}
