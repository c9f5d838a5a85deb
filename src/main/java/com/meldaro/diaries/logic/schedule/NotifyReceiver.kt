package com.meldaro.diaries.logic.schedule

import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.ContextCompat
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.badge.DateHelper
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Event
import com.meldaro.diaries.logic.receivers.StartupReceiver
import com.meldaro.diaries.ui.activities.AlarmActivity
import com.meldaro.diaries.ui.activities.MainActivity

/**
 * Fires when events fall due: posts one notification per event under a group summary, opens the
 * alarm screen for events that ask for it, then arms the alarm for the next events.
 */
class NotifyReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A comma-separated list of event ids. A missing extra gives "", which splits to one blank
        // item and is filtered out, so no events result.
        val ids = intent.getStringExtra("com.meldaro.diaries.events_ids_array") ?: ""
        // Ids with no stored event left are skipped.
        val events = ids.split(",").filter { it.isNotBlank() }
                .mapNotNull { HelperFactory.getHelper().get(Event::class.java, it.toLong()) }
        val manager = NotificationManagerCompat.from(context)
        // This ends up holding the last event's intent, which the summary reuses. It stays null
        // when no stored event was found, so no summary is posted.
        var contentIntent: PendingIntent? = null
        for (event in events) {
            contentIntent = createContentIntent(context, event)
            // The event id is also the notification id, so a second alert for the same event
            // replaces the first.
            manager.notify(event.id.toInt(), buildNotification(context, event, contentIntent))
        }
        // Id 0 is the group summary that ContextUtils.cancelSummaryIfOnly removes with the last event.
        if (contentIntent != null) {
            manager.notify(0, buildSummary(context, events, contentIntent))
        }

        // The alarm screen receives only events that ask for it, in the same comma-separated
        // format.
        val alarmIds = events.filter { it.showAlarm }.map { it.id }
        if (alarmIds.isNotEmpty()) {
            val alarmIntent = Intent(context, AlarmActivity::class.java)
            alarmIntent.putExtra("com.meldaro.diaries.events_ids_array", alarmIds.joinToString(","))
            // NEW_TASK is required to start an activity from a receiver's context.
            alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(alarmIntent)
        }

        // The next alarm is armed even when no event was found, so the chain of alarms continues.
        AlarmScheduler().scheduleNext(context, false)
    }

    private fun createContentIntent(context: Context, event: Event): PendingIntent {
        val resultIntent = Intent(context, MainActivity::class.java)
        resultIntent.putExtra("com.meldaro.diaries.profile_id", event.profile?.id)
        resultIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // The event id as request code gives each event its own PendingIntent; with a shared code,
        // FLAG_UPDATE_CURRENT would overwrite another event's profile extra.
        return PendingIntent.getActivity(context, event.id.toInt(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun buildNotification(context: Context, event: Event, contentIntent: PendingIntent): Notification {
        val requestCode = event.id.toInt()
        val completeIntent = Intent("com.meldaro.diaries.housekeeping.ACTION_COMPLETE")
        completeIntent.setClass(context, StartupReceiver::class.java)
        completeIntent.putExtra("com.meldaro.diaries.event_id", event.id)

        val builder = NotificationCompat.Builder(context, context.getString(R.string.channel_reminder))
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(event.title)
                .setContentText(DateHelper.formatDateNoMidnight(context, event.schedule!!))
                .setSubText(event.profile?.name)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setShowWhen(true)
                // The alarm screen plays its own sound, so only events without it alert here.
                .setDefaults(if (event.showAlarm) Notification.DEFAULT_LIGHTS else Notification.DEFAULT_ALL)
                .setGroup(GROUP)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .addAction(0, context.getString(R.string.event_action_complete),
                        PendingIntent.getBroadcast(context, requestCode, completeIntent, PendingIntent.FLAG_UPDATE_CURRENT))
        // The purchase action is shown only until the app is purchased.
        if (!AppPreferences.isPurchased(context)) {
            val purchaseIntent = Intent(context, MainActivity::class.java)
            purchaseIntent.putExtra("com.meldaro.diaries.start_purchase", true)
            purchaseIntent.putExtra("com.meldaro.diaries.event_id", event.id)
            // A negative request code keeps it apart from the content intent of the same event.
            builder.addAction(0, context.getString(R.string.navigation_menu_purchase),
                    PendingIntent.getActivity(context, -requestCode, purchaseIntent, PendingIntent.FLAG_UPDATE_CURRENT))
        }
        return builder.build()
    }

    /**
     * Lists every event title; the content text carries the count.
     */
    private fun buildSummary(context: Context, events: List<Event>, contentIntent: PendingIntent): Notification {
        val style = NotificationCompat.InboxStyle()
        events.forEach { style.addLine(it.title) }
        return NotificationCompat.Builder(context, context.getString(R.string.channel_reminder))
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.general_multiple_events) + ": " + events.size)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setStyle(style)
                .setGroup(GROUP)
                .setGroupSummary(true)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build()
    }

    companion object {
        /**
         * Shared by the event notifications and the summary, so they stack under one group.
         */
        private const val GROUP = "group_diaries_notification"
    }
}
