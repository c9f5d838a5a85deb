/*
 * Extends auto-prolong reminders that have run out of events, on a background thread. Each active
 * auto-prolong reminder with zero active events gets prolong(), then a broadcast carrying its id,
 * then a notification. The notification shows the new completion date with the profile name and
 * avatar, and it opens MainActivity for that profile. doInBackground returns true when at least
 * one reminder was prolonged.
 */
package com.meldaro.diaries.logic.reminders

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.ContextUtils
import com.meldaro.diaries.badge.DateHelper
import com.meldaro.diaries.badge.StringChecks
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Reminder
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.library.utils.BitmapUtils
import java.io.File

open class ProlongRemindersTask(private val context: Context) : AsyncTask<Void, Void, Boolean>() {

    override fun doInBackground(vararg voids: Void): Boolean {
        var hasProlongedAny = false
        for (reminder in HelperFactory.getHelper().getActiveAutoprolongReminders()) {
            // Only reminders whose active-event count is exactly zero are extended; reminders with
            // pending events are left as they are.
            if (HelperFactory.getHelper()
                            .getActiveEventsCountForReminder(reminder.id) == 0L) {
                reminder.prolong()
                // Receivers identify the prolonged reminder by the long id in this extra.
                val intent = Intent("com.meldaro.diaries.housekeeping.ACTION_PROLONGED")
                intent.putExtra("com.meldaro.diaries.reminder_id", reminder.id)
                context.sendBroadcast(intent)
                showProlongedNotification(reminder)
                hasProlongedAny = true
            }
        }
        return hasProlongedAny
    }

    private fun showProlongedNotification(reminder: Reminder) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val title = reminder.getTitle()
        // completeDate is read after prolong() has run, so the text shows the date the reminder
        // now ends; the !! throws if it is null.
        val description = "${context.getString(R.string.reminder_prolonged_until)} " +
                "${DateHelper.formatDateWithYear(context, reminder.completeDate!!)}"
        val profile = reminder.profile
        val profileName = profile?.name
        val resultIntent = Intent(context, MainActivity::class.java)
        // When the reminder has no profile this extra is null and profileName, used as the
        // subtext, is null too.
        resultIntent.putExtra("com.meldaro.diaries.profile_id", profile?.id)
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking a new one.
        // Each reminder's own request code keeps the other renewals' taps from being cancelled.
        resultIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        val builder = NotificationCompat.Builder(context, context.getString(R.string.channel_reminder))
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(description)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setSubText(profileName)
                .setShowWhen(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(PendingIntent.getActivity(context, reminder.id.toInt(), resultIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                .setStyle(NotificationCompat.BigTextStyle().bigText(description))
                .setAutoCancel(true)
        // The circular large icon is added only on Lollipop and newer; older versions show just
        // the small icon.
        if (ContextUtils.isAtLeastLollipop()) {
            val ava: Bitmap?
            if (StringChecks.isNullOrBlank(profile?.avatar)) {
                ava = BitmapFactory.decodeResource(context.resources,
                        R.drawable.default_ava)
            } else {
                val avatarFile = File(context.filesDir, profile?.avatar)
                ava = BitmapFactory.decodeFile(avatarFile.absolutePath, null)
            }
            builder.setLargeIcon(BitmapUtils.toCircle(ava))
        }
        // Using the reminder id as the notification id gives one notification per reminder, so
        // prolonging the same reminder again replaces the earlier one instead of adding another.
        notificationManager.notify(reminder.id.toInt(), builder.build())
    }
}
