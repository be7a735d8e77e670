/*
 * Receives push messages and shows each one that carries a notification payload as a system
 * notification on a single channel named after the app. Registration tokens are logged as well.
 * Both onNewToken and sendRegistrationTokenToBackend feed the same onRegistrationToken, which only
 * writes the token to the debug log. The channel id is the one value shared between creating the
 * channel and posting to it.
 */
package tv.vhx.firebase

import android.app.PendingIntent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.debugLog

/**
 * Receives the brand's push notifications and shows them; tapping one opens the app. Without a
 * Firebase project configured for the app, Firebase is not initialised and nothing is received.
 */
class VHXFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) = onRegistrationToken(token)

    override fun onMessageReceived(message: RemoteMessage) {
        // Data-only messages carry no notification part and are dropped here.
        val notification = message.notification ?: return
        val notificationManager = NotificationManagerCompat.from(this)
        if (!notificationManager.areNotificationsEnabled()) return

        // Creating a channel that already exists only updates it, so doing this on every message
        // is harmless. Below API 26 the compat call does nothing.
        notificationManager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(getString(R.string.app_name))
                .build()
        )
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions. Without a
        // launch intent, the notification has no tap action.
        val contentIntent = launchIntent?.let { PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE) }
        try {
            // The id is the hash of messageId, so a repeated id replaces the earlier notification;
            // a null messageId hashes to 0.
            notificationManager.notify(
                message.messageId.hashCode(),
                NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(notification.title)
                    .setContentText(notification.body)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .build()
            )
        } catch (e: SecurityException) {
            debugLog("Notification permission revoked", e)
        }
    }

    companion object {
        private const val CHANNEL_ID = "push_notifications"

        /**
         * Asks Firebase for this install's registration token and hands it on; does nothing when
         * Firebase is not initialised.
         */
        fun sendRegistrationTokenToBackend() {
            if (FirebaseApp.getApps(VHXApplication.context).isEmpty()) return
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener(::onRegistrationToken)
                .addOnFailureListener { debugLog(this, "Could not get the push registration token", it) }
        }

        private fun onRegistrationToken(token: String) {
            debugLog(this, "Push registration token: $token")
        }
    }
}
