/*
 * Holds one FirebaseRemoteConfig instance and uses it to choose what MainActivity's shared
 * notification_warning_layout banner shows: a device notification warning, a rate prompt or a GDPR
 * reminder. It also refreshes the news badge. Each show method returns early while the banner is
 * visible, so a visible message is not replaced. The banner methods fill in the text, icon and
 * click listeners, then expand the layout. The listener classes collapse it through
 * animateHideWarning. Thresholds and the device list come from remote config keys. First-seen
 * dates and handled flags live in AppPreferences.
 */
package com.meldaro.diaries.logic.notifications

import android.app.Activity
import android.os.Build
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.badge.ContextUtils
import com.meldaro.diaries.badge.DateHelper
import com.meldaro.diaries.badge.UiUtils
import com.meldaro.diaries.config.AppConfig
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.library.utils.RateUtils
import java.util.Calendar

object RemoteConfigNotifier {

    /**
     * Created on first access of the object. The init block below configures it before any getter
     * reads from it.
     */
    private val remoteConfig = FirebaseRemoteConfig.getInstance()

    /**
     * Developer mode follows AppConfig. Until a fetch is activated, reads come from the
     * R.xml.remote_config defaults. This fetch is activated only when it succeeds.
     */
    init {
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setDeveloperModeEnabled(AppConfig.isDeveloperMode())
            .build()
        remoteConfig.setConfigSettings(configSettings)
        remoteConfig.setDefaults(R.xml.remote_config)
        remoteConfig.fetch().addOnCompleteListener { task ->
            if (task.isSuccessful()) {
                remoteConfig.activateFetched()
            }
        }
    }

    /**
     * Read on every access, so it reflects the latest activated config.
     */
    val historyEventsLimit: Long
        get() = remoteConfig.getLong("android_native_ad_history_events")

    fun getRemoteString(key: String): String = remoteConfig.getString(key)

    val isGdprLongTextEnabled: Boolean
        get() = remoteConfig.getBoolean("gdpr_remote_config_long_text")

    /**
     * Hands the callback to UiUtils.collapse on the banner. Listeners pass their follow-up actions
     * here instead of running them directly.
     */
    fun animateHideWarning(activity: Activity, function: () -> Unit = NoOpAction) {
        val textCardView = activity.findViewById<ConstraintLayout>(R.id.notification_warning_layout)
        UiUtils.collapse(textCardView, function)
    }

    /**
     * Shows the notification warning when the lowercased manufacturer or model contains an entry
     * of the comma-separated china_phones list. For example, with "xiaomi,huawei" and manufacturer
     * "Xiaomi", the lowercased "xiaomi" matches the first entry. Entries themselves are not
     * lowercased.
     */
    fun showChinaPhoneWarning(activity: MainActivity) {
        if (AppPreferences.isNotificationWarningHandled(activity)) {
            return
        }
        val textCardView = activity.findViewById<ConstraintLayout>(R.id.notification_warning_layout)
        if (textCardView.visibility == View.VISIBLE) {
            return
        }
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // Empty entries (an empty value or a trailing comma) are dropped, since contains("") is
        // true for any name and would match every device.
        val rawChinaPhones = remoteConfig.getString("china_phones")
        val chinaPhones = rawChinaPhones.split(",").filter { it.isNotEmpty() }
        for (chinaName in chinaPhones) {
            // The warning is shown when the manufacturer or the model matches an entry of the remote list
            val isManufacturer = manufacturer != null && (manufacturer.lowercase() == chinaName || manufacturer.lowercase().contains(chinaName))
            val isModel = model != null && (model.lowercase() == chinaName || model.lowercase().contains(chinaName))
            val isChinaDevice = isManufacturer || isModel
            if (!isChinaDevice) {
                continue
            }
            // The device part falls back to the matched entry when Build.MANUFACTURER is null.
            val warningMessage = String.format("%s: %s\n%s", activity.getString(R.string.notification_warning_device), manufacturer ?: chinaName, activity.getString(R.string.notification_warning))
            if (activity.isFinishing) {
                return
            }
            val warningText = activity.findViewById<TextView>(R.id.notification_warning_text)
            warningText.text = warningMessage
            val icon = activity.findViewById<ImageView>(R.id.notification_warning_icon)
            icon.setImageResource(R.drawable.icon_notification_warning)
            val layout = activity.findViewById<ConstraintLayout>(R.id.notification_warning_layout)
            // Tapping the banner opens the help page, while the close icon opens the permission
            // dialog.
            layout.setOnClickListener(NotificationClickListener(manufacturer, model, activity))
            val close = activity.findViewById<ImageView>(R.id.notification_warning_close)
            close.setOnClickListener(NotificationCloseListener(manufacturer, model, activity))
            val cardView = activity.findViewById<ConstraintLayout>(R.id.notification_warning_layout)
            UiUtils.expandToWrapContent(cardView)
        }
    }

    /**
     * The negative "details" button opens the help page. The positive "hide" button marks the
     * warning handled and collapses the banner.
     */
    internal fun buildPermissionDialog(activity: MainActivity) {
        AlertDialog.Builder(activity).setTitle(R.string.notification_warning_dialog_title)
            .setMessage(R.string.notification_warning_dialog)
            .setNegativeButton(R.string.permission_button_details, PermissionDialogOkListener(activity))
            .setPositiveButton(R.string.dialog_button_hide, PermissionDialogCancelListener(activity))
            .show()
    }

    internal fun openNotificationSettingsPage(activity: MainActivity) {
        // The URL is the link_notifications_problem string with the app name appended.
        val url = activity.getString(R.string.link_notifications_problem) + activity.getString(R.string.app_name)
        val title = activity.getString(R.string.settings_group_notifications)
        ContextUtils.startWebActivity(activity, url, title)
    }

    /**
     * Returns at once when rating is handled or RateUtils.canShowRate refuses. If no stored date
     * parses, this call only stores the current time under key_rate_date. Later calls show the
     * banner once at least 3 days have passed since that date and at least 5 events are completed
     * in total. For example, a date stored on day 0 with 7 completed events shows the banner on
     * day 3, while 4 events keep it hidden.
     */
    fun showRateNotification(activity: MainActivity) {
        if (AppPreferences.isRateHandled(activity) || !RateUtils.canShowRate(activity)) {
            return
        }
        val textCardView = activity.findViewById<ConstraintLayout>(R.id.notification_warning_layout)
        if (textCardView.visibility == View.VISIBLE) {
            return
        }
        if (activity.isFinishing) {
            return
        }
        val notificationView = activity.findViewById<ConstraintLayout>(R.id.notification_warning_layout)
        if (notificationView.visibility == View.VISIBLE) {
            return
        }
        val rateDateKey = activity.getString(R.string.key_rate_date)
        val firstRateLogDate = AppPreferences.getString(activity, rateDateKey, null)
        val firstRateDate = DateHelper.parseDateTime(firstRateLogDate)
        if (firstRateDate == null) {
            val key = activity.getString(R.string.key_rate_date)
            val value = DateHelper.formatDateTime(Calendar.getInstance().time)
            AppPreferences.putString(activity, key, value)
            return
        }

        val firstRateDay: Calendar = DateHelper.toCalendar(firstRateDate)
        val daysBetween = DateHelper.daysBetween(firstRateDay, Calendar.getInstance())
        val numberOfCompletedEvents: Long = HelperFactory.getHelper().getNumberOfCompletedEvents()
        if (daysBetween < 3) {
            return
        }
        if (numberOfCompletedEvents < 5) {
            return
        }

        // The background is set explicitly because the GDPR message gives the same layout a
        // different colour.
        activity.findViewById<ConstraintLayout>(R.id.notification_warning_layout).setBackgroundColor(ContextCompat.getColor(activity, R.color.colorAccent))
        val warningText = activity.findViewById<TextView>(R.id.notification_warning_text)
        warningText.text = activity.getString(R.string.dialog_rate_notification)
        val icon = activity.findViewById<ImageView>(R.id.notification_warning_icon)
        icon.setImageResource(R.drawable.icon_thumb_up)
        val close = activity.findViewById<ImageView>(R.id.notification_warning_close)
        // The close icon dismisses the banner and resets the date. Tapping the banner starts the
        // prompt in RateDialogClickListener.
        close.setOnClickListener(RateDismissListener(activity))
        val layout = activity.findViewById<ConstraintLayout>(R.id.notification_warning_layout)
        layout.setOnClickListener(RateDialogClickListener(activity))
        val cardView = activity.findViewById<ConstraintLayout>(R.id.notification_warning_layout)
        UiUtils.expandToWrapContent(cardView)
    }

    /**
     * Never fills the banner. It only fetches config and leaves the news_version check and the
     * badge to NewsVersionSuccessListener.
     */
    fun showNewsNotification(activity: MainActivity) {
        val textCardView = activity.findViewById<ConstraintLayout>(R.id.notification_warning_layout)
        if (textCardView.visibility == View.VISIBLE) {
            return
        }
        remoteConfig.fetch().addOnSuccessListener(NewsVersionSuccessListener(remoteConfig, activity))
    }

    /**
     * Runs only for users who have neither purchased nor completed consent, and only while
     * gdpr_remote_config_rate_enabled is on. The first eligible call only stores the GDPR date.
     * Later calls need gdpr_remote_config_days days and gdpr_remote_config_events completed events
     * since that date. For example, with 7 and 10, a date stored on day 0 allows the banner from
     * day 7 once 10 events have been completed after it.
     */
    fun showGdprNotification(activity: MainActivity) {
        if (AppPreferences.isPurchased(activity) || com.meldaro.library.gdpr.GdprConsent.isCompleted(activity)) {
            return
        }
        if (!remoteConfig.getBoolean("gdpr_remote_config_rate_enabled")) {
            return
        }
        val textCardView = activity.findViewById<ConstraintLayout>(R.id.notification_warning_layout)
        if (textCardView.visibility == View.VISIBLE) {
            return
        }
        val gdprDate = AppPreferences.getGdprDate(activity)
        if (gdprDate == null) {
            AppPreferences.setGdprDate(activity, Calendar.getInstance().time)
            return
        }
        val days = remoteConfig.getLong("gdpr_remote_config_days")
        val events = remoteConfig.getLong("gdpr_remote_config_events")
        val gdprDay = Calendar.getInstance()
        gdprDay.time = gdprDate
        val daysSince = DateHelper.daysBetween(gdprDay, Calendar.getInstance()).toLong()
        if (daysSince < days) {
            return
        }
        // Unlike the rate prompt, only events since the GDPR date count, so the restamp in
        // GdprClickListener also restarts this count.
        val eventsSince = HelperFactory.getHelper().getNumberOfCompletedEventsSince(gdprDate)
        if (eventsSince < events) {
            return
        }
        if (activity.isFinishing) {
            return
        }
        activity.findViewById<ConstraintLayout>(R.id.notification_warning_layout)
            .setBackgroundColor(ContextCompat.getColor(activity, R.color.notification_green_background))
        val warningText = activity.findViewById<TextView>(R.id.notification_warning_text)
        warningText.text = activity.getString(R.string.gdpr_notification_text)
        val icon = activity.findViewById<ImageView>(R.id.notification_warning_icon)
        icon.setImageResource(R.drawable.icon_gdpr)
        val layout = activity.findViewById<ConstraintLayout>(R.id.notification_warning_layout)
        layout.setOnClickListener(GdprClickListener(activity))
        val close = activity.findViewById<ImageView>(R.id.notification_warning_close)
        // With the close icon hidden, tapping the banner (GdprClickListener) is the only way to
        // leave it here.
        close.visibility = View.GONE
        val cardView = activity.findViewById<ConstraintLayout>(R.id.notification_warning_layout)
        UiUtils.expandToWrapContent(cardView)
    }
}
