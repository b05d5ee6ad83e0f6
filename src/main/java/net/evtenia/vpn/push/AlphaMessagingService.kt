/*
 * Turns incoming FCM messages into high-priority notifications and hands token refreshes to
 * PushRegistrar. onMessageReceived takes the title and body from the notification block first,
 * then from the data map. show makes sure the channel exists, builds a tap action that opens the
 * payload's url or launches MainActivity, and posts the notification.
 */
package net.evtenia.vpn.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import net.evtenia.vpn.MainActivity
import net.evtenia.vpn.R

/**
 * Receives FCM pushes and shows them as notifications.  Tapping opens
 * whatever URL the payload carried (optional), else just launches the app.
 */
class AlphaMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        PushRegistrar.onToken(applicationContext, token)
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        // The title never ends up null: if neither source has one, the app name is used.
        val title = msg.notification?.title ?: msg.data["title"]
            ?: getString(R.string.app_name)
        // A message with no body in either source is dropped and no notification is shown.
        val body = msg.notification?.body ?: msg.data["body"] ?: return
        show(title, body, msg.data["url"])
    }

    private fun show(title: String, body: String, url: String?) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O on, and creating an already existing channel id again
        // creates nothing new, so this can run for every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL, "Announcements", NotificationManager.IMPORTANCE_HIGH
                ).apply { description = "Messages from the service" }
            )
        }
        // A null or blank url means tapping just opens the app.
        val intent = if (!url.isNullOrBlank()) {
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
        } else {
            Intent(this, MainActivity::class.java)
        }
        // The request code comes from the low 24 bits of the current time, so separate
        // notifications get separate PendingIntents instead of FLAG_UPDATE_CURRENT overwriting the
        // previous one's url.
        val pi = PendingIntent.getActivity(
            this,
            (System.currentTimeMillis() and 0xFFFFFF).toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val n = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // The id is the low 27 bits of the clock, so each message normally shows as its own entry
        // rather than replacing the last.
        nm.notify((System.currentTimeMillis() and 0x7FFFFFF).toInt(), n)
    }

    companion object {
        private const val CHANNEL = "alpha_push"
    }
}
