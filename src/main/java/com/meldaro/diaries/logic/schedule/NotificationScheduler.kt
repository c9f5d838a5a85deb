/*
 * Arms one alarm for whichever daily summary, morning or evening, comes next, broadcasting to
 * SummaryReceiver with an is_morning flag. Each preferred time is set on today with seconds
 * cleared and moved to tomorrow if already past, and the earlier of the two wins. Only that one is
 * pending, so the other is armed only on a later scheduleSummary call. With both times unset, the
 * old alarm is just cancelled.
 */
package com.meldaro.diaries.logic.schedule

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.support.v4.app.AlarmManagerCompat
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.badge.DateHelper
import com.meldaro.diaries.badge.Logger
import java.util.Calendar

class NotificationScheduler {

    fun scheduleSummary(context: Context) {
        val morning = AppPreferences.getMorningSummaryTime(context)
        val evening = AppPreferences.getEveningSummaryTime(context)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val intent = Intent("com.meldaro.diaries.housekeeping.SCHEDULE_SUMMARY")
        intent.setClass(context, SummaryReceiver::class.java)
        // Request code 2 keeps this apart from the event alarm's code 0, and since extras are not
        // compared, this matches the earlier summary alarm.
        val cleaner = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        alarmManager.cancel(cleaner)

        if (morning == null && evening == null) {
            return
        }

        val current = Calendar.getInstance()
        var morningCal: Calendar? = DateHelper.clearSeconds(Calendar.getInstance())
        var eveningCal: Calendar? = DateHelper.clearSeconds(Calendar.getInstance())
        if (morning != null) {
            morningCal!!.set(Calendar.HOUR_OF_DAY, morning.hours)
            morningCal.set(Calendar.MINUTE, morning.minutes)
            // A morning time of 08:30 checked at 09:00 moves to tomorrow 08:30, while an evening
            // time of 20:00 stays today, so evening is chosen.
            if (morningCal.before(current)) {
                morningCal.add(Calendar.DATE, 1)
            }
        } else {
            morningCal = null
        }
        if (evening != null) {
            eveningCal!!.set(Calendar.HOUR_OF_DAY, evening.hours)
            eveningCal.set(Calendar.MINUTE, evening.minutes)
            if (eveningCal.before(current)) {
                eveningCal.add(Calendar.DATE, 1)
            }
        } else {
            eveningCal = null
        }

        if (morningCal == null) {
            setSummaryAlarm(eveningCal!!, alarmManager, context, intent, false)
        } else if (eveningCal == null) {
            setSummaryAlarm(morningCal, alarmManager, context, intent, true)
        } else {
            // Equal times fail before, so the evening summary is chosen.
            val isMorning = morningCal.before(eveningCal)
            val first = if (isMorning) morningCal else eveningCal
            setSummaryAlarm(first, alarmManager, context, intent, isMorning)
        }
    }

    private fun setSummaryAlarm(first: Calendar, alarmManager: AlarmManager, context: Context,
                                intent: Intent, isMorning: Boolean) {
        val pendingIntent: PendingIntent
        Logger.logDebug("Scheduling summary: isMorning = " + isMorning + " at " + DateHelper.formatDateTime(first.time))
        // The extra goes onto the shared intent, and FLAG_CANCEL_CURRENT makes it the value
        // delivered.
        intent.putExtra("com.meldaro.diaries.is_morning", isMorning)
        pendingIntent = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        AlarmManagerCompat.setExact(alarmManager, AlarmManager.RTC_WAKEUP,
                first.timeInMillis, pendingIntent)
    }
}
