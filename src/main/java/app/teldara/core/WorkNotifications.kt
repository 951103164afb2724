/*
 * Posts the app's work notifications on one channel: a session synchronised by SyncWorker and a
 * due idle reminder. Each is tagged with its notice id and opens MainActivity when tapped.
 */
package app.teldara.core

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.teldara.teldara.MainActivity
import app.teldara.teldara.R

object WorkNotifications {
    private const val CHANNEL = "teldara_work"

    fun synchronized(context: Context, session: String) = post(context, "sync:$session", "Сессия синхронизирована")

    fun post(context: Context, tag: String, text: String) {
        val manager = NotificationManagerCompat.from(context)
        manager.createNotificationChannel(NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT).setName("Работа TeldaRa").build())
        val open = PendingIntent.getActivity(
            context,
            320,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        manager.notify(tag, 0, NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_gps_notification)
            .setContentTitle("TeldaRa")
            .setContentText(text)
            .setContentIntent(open)
            .setAutoCancel(true).build())
    }
}
