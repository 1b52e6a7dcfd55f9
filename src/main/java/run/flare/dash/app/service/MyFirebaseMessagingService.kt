/*
 * Turns each incoming Firebase Cloud Messaging message into a local notification, with the title
 * taken from the message's notification part or the app name as a fallback, and the body taken
 * from the same part. On Android O and later it registers the channel the builder names before
 * posting, and every message is posted under the same fixed id, so a new one replaces the previous
 * one.
 */
package run.flare.dash.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import run.flare.dash.R

class MyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
     override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        remoteMessage?.let { message ->
            val title = message.notification?.title ?: getString(R.string.app_name)
            val body = message.notification?.body

            // The channel id here must match the one created below, because on O and later a
            // notification posted to a channel that does not exist is not shown.
            val builder = NotificationCompat.Builder(this, "firebase-messaging-default")
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(title)
                .setContentText(body)

            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel =
                    NotificationChannel("firebase-messaging-default", "Firebase Messaging Channel", NotificationManager.IMPORTANCE_DEFAULT)
                notificationManager.createNotificationChannel(channel)
            }

            // Show the notification
            notificationManager.notify(0, builder.build())
        }
    }
}
