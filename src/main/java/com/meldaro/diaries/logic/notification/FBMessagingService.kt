/*
 * Turns incoming Firebase messages that carry a notification payload into a local notification
 * whose tap opens MainActivity; data-only messages are ignored.
 */
package com.meldaro.diaries.logic.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.meldaro.diaries.R
import com.meldaro.diaries.ui.activities.MainActivity

class FBMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage?) {
        if (message?.notification != null) sendNotification(message)
    }

    private fun sendNotification(message: RemoteMessage?) {

        val intent = Intent(this, MainActivity::class.java)
        // The request code comes from the clock, cast to Int, and FLAG_CANCEL_CURRENT replaces any
        // earlier matching PendingIntent.
        val requestCode = System.currentTimeMillis().toInt()
        val pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        // A fixed id means each new notification replaces the previous one rather than stacking.
        val notificationId = Int.MAX_VALUE - 1
        // Posted on the channel named by R.string.channel_push. BigTextStyle shows the full body
        // when expanded, and auto-cancel dismisses it on tap.
        NotificationManagerCompat.from(this).notify(notificationId, NotificationCompat.Builder(this, getString(R.string.channel_push))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message!!.notification!!.body)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.notification_icon)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setStyle(NotificationCompat.BigTextStyle().bigText(message.notification!!.body))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true).build())
    }
}
