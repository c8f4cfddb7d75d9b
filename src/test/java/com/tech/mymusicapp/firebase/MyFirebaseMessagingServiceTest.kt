/*
 * Checks under Robolectric how MyFirebaseMessagingService turns incoming push messages into
 * notifications. The first test follows one message from the manifest's service registration,
 * through onMessageReceived, to the posted notification's title, text and channel. It then fires
 * the notification's content intent to see which activity starts. The second test hands the
 * service a message with only data keys and expects nothing to be posted. Each test builds and
 * creates its own service instance, so no state passes between them.
 */
package com.tech.mymusicapp.firebase

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import com.tech.mymusicapp.activity.SplashScreenActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    @Test
    fun aDeliveredMessagePostsANotificationThatOpensTheApp() {
        // The manifest routes firebase-messaging's events to the service.
        val app = RuntimeEnvironment.getApplication()
        // The package manager is queried with the messaging action, limited to the app's own
        // package, so the result lists every service the merged manifest declares for it; the
        // check below then requires exactly one, this service.
        val handlers = app.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
        assertEquals(listOf(MyFirebaseMessagingService::class.java.name), handlers.map { it.serviceInfo.name })
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // A notification message as FCM delivers it: its title and body under the gcm.n. keys.
        val message = RemoteMessage.Builder("123456789@fcm.googleapis.com")
            .addData("gcm.n.e", "1").addData("gcm.n.title", "New album").addData("gcm.n.body", "Quiet Hours is out now")
            .build()
        service.onMessageReceived(message)
        val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Index 0 is the first notification the shadow manager recorded, which requires
        // onMessageReceived to post it before returning.
        val notification = shadowOf(manager).getNotification(0)
        assertEquals("New album", shadowOf(notification).contentTitle)
        assertEquals("Quiet Hours is out now", shadowOf(notification).contentText)
        // Android 8.0 and later show it only on a channel that exists.
        assertNotNull(manager.getNotificationChannel(notification.channelId))
        // Sending the content intent and then reading the application's next started activity
        // shows where a tap on the notification leads.
        notification.contentIntent.send()
        assertEquals(SplashScreenActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun aDataOnlyMessagePostsNothing() {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // This message has only "album_id" and none of the gcm.n. keys; an empty notification list
        // shows it is handled without anything the user sees.
        service.onMessageReceived(RemoteMessage.Builder("123456789@fcm.googleapis.com").addData("album_id", "4").build())
        val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
    }
}
