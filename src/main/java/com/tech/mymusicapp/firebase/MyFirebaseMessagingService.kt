/*
 * Turns Firebase Cloud Messaging pushes into system notifications that reopen the app at
 * SplashScreenActivity in a fresh task. Both notification paths build their notification on the
 * shared PushChannel id and call createNotificationChannel just before notify, so the channel
 * exists on Android 8.0 and later. They post under fixed ids, 0 and 1, so a new post replaces any
 * notification still showing under the same id instead of stacking.
 */
package com.tech.mymusicapp.firebase

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.tech.mymusicapp.R
import com.tech.mymusicapp.activity.SplashScreenActivity

/**
 * Deprecation is suppressed for Resources.getColor(int).
 */
@Suppress("DEPRECATION")
class MyFirebaseMessagingService: FirebaseMessagingService() {

    /**
     * Used by both builders and by createNotificationChannel. A builder's channel id must match
     * the created channel, or Android 8.0 and later drop the notification.
     */
    private val CHANNEL_ID = "PushChannel"

    /**
     * Every incoming message with a notification block posts one notification whose tap reopens
     * the app at SplashScreenActivity; a data-only message shows nothing.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val notification = remoteMessage.notification ?: return
        // Kotlin's toString on a null String gives the text "null", so a push without a title or
        // body shows that word.
        val title = notification.title.toString()
        val message = notification.body.toString()
        val intent = Intent(this, SplashScreenActivity::class.java)
        // NEW_TASK is required to start an activity from a service context. CLEAR_TASK works only
        // together with it and clears the existing task, so the tap restarts the app from the
        // splash screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once. Request code 0 keeps it apart
        // from the one that showNotification creates with code 1.
        val pendingIntent = PendingIntent.getActivity(
            this, 0,
            intent,
            PendingIntent.FLAG_ONE_SHOT
        )
        val largeIcon = BitmapFactory.decodeResource(this.resources, R.mipmap.ic_applogo_round)
        val smallIcon = R.drawable.notiimage
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(smallIcon)
            .setLargeIcon(largeIcon)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setAutoCancel(true)
            .setSound(soundUri)
            .setContentIntent(pendingIntent)

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createNotificationChannel(notificationManager)

        // With the fixed id 0, each new push replaces the previous push notification.
        notificationManager.notify(0, notificationBuilder.build())
    }


    /**
     * Like onMessageReceived, but it passes the title and body to SplashScreenActivity as the
     * NotificationTitle and NotificationData extras and tints with codesendColor. It uses request
     * code and notification id 1, so it shares neither its PendingIntent nor its notification slot
     * with the id-0 path.
     */
    private fun showNotification(title: String, body: String) {
        val intent = Intent(this, SplashScreenActivity::class.java)
        intent.putExtra("NotificationData", body)
        intent.putExtra("NotificationTitle", title)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pendingIntent = PendingIntent.getActivity(
            this, 1, intent,
            PendingIntent.FLAG_ONE_SHOT
        )

        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setColor(resources.getColor(R.color.codesendColor))
            .setAutoCancel(true)
            .setSound(soundUri)
            .setContentIntent(pendingIntent)

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createNotificationChannel(notificationManager)

        notificationManager.notify(1, notificationBuilder.build())
    }

    private fun createNotificationChannel(notificationManager: NotificationManager) {
        // Android 8.0 and later drop a notification whose channel does not exist. The channel is
        // created only once; later calls find it and skip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(CHANNEL_ID) == null)
            notificationManager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT)
            )
    }
}
