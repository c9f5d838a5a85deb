/*
 * Keeps one pending alarm that broadcasts to NotifyReceiver at the time of the first next event,
 * carrying all next event ids as one comma-joined extra. Each scheduleNext call re-arms the
 * summary alarm, cancels the old event alarm and sets a new one unless no events are left. With
 * autoschedule on it also starts ProlongRemindersTask and, on its success, reruns itself with
 * autoschedule off.
 */
package com.meldaro.diaries.logic.schedule

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.AlarmManagerCompat
import android.text.TextUtils
import com.meldaro.diaries.badge.ContextUtils
import com.meldaro.diaries.badge.Logger
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.logic.reminders.ProlongRemindersTask
import java.util.Date

class AlarmScheduler {

    fun reschedule(context: Context) {
        scheduleNext(context, true)
    }

    fun scheduleNext(context: Context, autoschedule: Boolean) {
        if (autoschedule) {
            // This call does not wait for the task, so a successful task sets the alarm a second
            // time.
            ContextUtils.executeOnThreadPool(object : ProlongRemindersTask(context) {
                override fun onPostExecute(success: Boolean) {
                    if (success) {
                        scheduleNext(context, false)
                    }
                }
            })
        }

        val notificationScheduler = NotificationScheduler()
        notificationScheduler.scheduleSummary(context)
        val events = HelperFactory.getHelper().getNextEvents()
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent("com.meldaro.diaries.housekeeping.SCHEDULE_EVENT")
        intent.setClass(context, NotifyReceiver::class.java)
        // Extras are not compared when PendingIntents are matched, so this finds the earlier alarm
        // by action, receiver and request code 0.
        val cleaner = PendingIntent.getBroadcast(context, 0, intent, 0)
        manager.cancel(cleaner)
        if (events.isEmpty()) {
            Logger.logDebug("!!! Cancelling schedule")
            return
        }
        val ids = events.map { it.id }
        intent.putExtra("com.meldaro.diaries.events_ids_array", TextUtils.join(",", ids))
        val nearest = events[0]
        // FLAG_CANCEL_CURRENT makes the new ids extra the one delivered.
        val scheduler = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        setExactAlarm(context, nearest.schedule!!, scheduler)
    }

    companion object {

        fun setExactAlarm(context: Context, date: Date, pendingIntent: PendingIntent) {
            Logger.logDebug("!!! Scheduling exact for: $date")
            val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Older versions get an exact RTC_WAKEUP alarm instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val info = AlarmManager.AlarmClockInfo(date.time, pendingIntent)
                manager.setAlarmClock(info, pendingIntent)
            } else {
                AlarmManagerCompat.setExactAndAllowWhileIdle(manager, AlarmManager.RTC_WAKEUP,
                        date.time, pendingIntent)
            }
        }
    }
}
