package com.meldaro.diaries.logic.schedule

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.ContextCompat
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.DateHelper
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.ui.activities.MainActivity
import java.util.Calendar

/**
 * Posts the daily summary: in the morning the events still due today, in the evening today's
 * missed events. Nothing is posted for an empty list. The next summary is armed either way.
 */
class SummaryReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra is treated as the morning summary.
        val isMorning = intent.getBooleanExtra("com.meldaro.diaries.is_morning", true)
        val helper = HelperFactory.getHelper()
        // Events passed since the last launch are only now marked missed.
        helper.markPassedEventsAsMissed()
        val events = if (isMorning) helper.getScheduleEventsForToday() else helper.getMissedEventsForToday()
        if (events.isNotEmpty()) {
            val resultIntent = Intent(context, MainActivity::class.java)
            resultIntent.putExtra("com.meldaro.diaries.show_today", true)
            // Carries the current date and time.
            resultIntent.putExtra("com.meldaro.diaries.date", DateHelper.formatDateTime(Calendar.getInstance().time))
            resultIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

            val style = NotificationCompat.InboxStyle()
            // Each line reads as the time followed by the title; every listed event must have a
            // schedule, or this throws.
            events.forEach { style.addLine(DateHelper.formatTime(it.schedule!!) + " " + it.title) }
            val builder = NotificationCompat.Builder(context, context.getString(R.string.channel_summary))
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(context.getString(if (isMorning) R.string.main_list_upcoming else R.string.main_list_missed))
                    .setContentText(context.getString(R.string.general_multiple_events) + ": " + events.size)
                    .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                    .setStyle(style)
                    .setContentIntent(PendingIntent.getActivity(context, SUMMARY_ID, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setAutoCancel(true)
            // MainActivity cancels this id when the summary is opened.
            NotificationManagerCompat.from(context).notify(SUMMARY_ID, builder.build())
        }
        // Armed even when nothing was posted, so tomorrow's summary still comes.
        NotificationScheduler().scheduleSummary(context)
    }

    companion object {
        /**
         * Int.MAX_VALUE - 2. Event notifications use their event ids and the group summary uses 0.
         */
        const val SUMMARY_ID = 2147483645
    }
}
