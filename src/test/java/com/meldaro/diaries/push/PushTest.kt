package com.meldaro.diaries.push

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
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

    private fun message(vararg pairs: Pair<String, String>) = RemoteMessage(Bundle().apply { pairs.forEach { putString(it.first, it.second) } })

    @Test
    fun aPushMessageIsShownOnThePushChannelAndOpensTheMainScreen() {
        // The messaging event reaches the app's service, as the manifest declares it
        val event = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        assertEquals(FBMessagingService::class.java.name, app.packageManager.resolveService(event, 0)!!.serviceInfo.name)
        val service = Robolectric.buildService(FBMessagingService::class.java, event).create().get()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        // A data-only message shows nothing
        service.onMessageReceived(message("news_version" to "2"))
        assertTrue(notifications.allNotifications.isEmpty())

        service.onMessageReceived(message("gcm.n.body" to "Spring cleaning: new seasonal tasks are in"))
        val notification = notifications.allNotifications.single()
        assertEquals("channel_push", notification.channelId)
        assertTrue(app.getSystemService(NotificationManager::class.java).getNotificationChannel("channel_push") != null)
        assertEquals("Housekeeping Diary", notification.extras.getString("android.title"))
        assertEquals("Spring cleaning: new seasonal tasks are in", notification.extras.getCharSequence("android.bigText").toString())
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }
}
