package com.meldaro.diaries.logic.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Event
import com.meldaro.diaries.logic.schedule.AlarmScheduler

/**
 * Completes an event from the alarm screen or its notification, and after a boot, a clock or time
 * zone change or an app update marks passed events as missed and arms the alarms again.
 */
class StartupReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "com.meldaro.diaries.housekeeping.ACTION_COMPLETE" -> {
                // Without the extra the id is -1; when no event is found, nothing changes.
                val eventId = intent.getLongExtra("com.meldaro.diaries.event_id", -1L)
                val event = HelperFactory.getHelper().get(Event::class.java, eventId)
                if (event != null) {
                    event.isEventCompleted = true
                    // Cancels the event's notification, updates its reminder and reschedules.
                    HelperFactory.getHelper().updateEvent(context, event)
                }
            }
            // Alarms are cleared on reboot and package replacement, and clock changes shift due
            // times, so all are armed again.
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                HelperFactory.getHelper().markPassedEventsAsMissed()
                // Also arms the summary alarm again.
                AlarmScheduler().reschedule(context)
            }
        }
    }
}
