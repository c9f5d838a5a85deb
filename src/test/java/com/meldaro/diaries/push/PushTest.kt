/*
 * Robolectric test that a push message reaches FBMessagingService and becomes a notification that
 * opens the main screen. It first checks that the manifest routes the messaging event to this
 * service. Each delivery builds and starts the service with the message fields as intent extras. A
 * message without a body must post nothing; one with a body posts on the push channel with the
 * app's title and the body as big text.
 */
package com.meldaro.diaries.push

import android.app.NotificationManager
import android.content.Intent
import com.meldaro.diaries.logic.notification.FBMessagingService
import com.meldaro.diaries.ui.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {

    private val app = RuntimeEnvironment.getApplication()

    // The messaging host starts the service with the message as the event's extras
    private fun deliver(vararg extras: Pair<String, String>) = Robolectric.buildService(FBMessagingService::class.java,
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName).apply { extras.forEach { putExtra(it.first, it.second) } })
            .create().startCommand(0, 1)

    @Test
    fun aPushMessageIsShownOnThePushChannelAndOpensTheMainScreen() {
        // The messaging event reaches the app's service, as the manifest declares it
        val event = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        // Resolving the event intent for this package proves the manifest maps the messaging
        // action to this service.
        assertEquals(FBMessagingService::class.java.name, app.packageManager.resolveService(event, 0)!!.serviceInfo.name)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        // A data-only message shows nothing
        deliver("google.message_id" to "1", "news_version" to "2")
        assertTrue(notifications.allNotifications.isEmpty())

        deliver("google.message_id" to "2", "gcm.n.body" to "Spring cleaning: new seasonal tasks are in")
        // single also proves the data-only message posted nothing, since exactly one notification
        // may exist now.
        val notification = notifications.allNotifications.single()
        assertEquals("channel_push", notification.channelId)
        // The channel must exist on the manager, not only be named on the notification.
        assertTrue(app.getSystemService(NotificationManager::class.java).getNotificationChannel("channel_push") != null)
        assertEquals("Housekeeping Diary", notification.extras.getString("android.title"))
        // The body is read from the expanded big-text extra.
        assertEquals("Spring cleaning: new seasonal tasks are in", notification.extras.getCharSequence("android.bigText").toString())
        // The tap target is a pending intent whose saved intent names MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }
}
