/*
 * Builds and posts the app's notifications. progress and build first create the shared quiet
 * channel, then return a Notification that the caller posts or hands to a foreground service. post
 * checks its toggle and the system setting, sets up channels and posts directly. Failures while
 * posting or cancelling are swallowed.
 */
package systems.belvivio.app.sync

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.settings.SyncSettings

object Notifications {

    const val CHANNEL_ID = "activite"
    const val NOTIFICATION_ID = 4101

    fun ensureChannel(context: Context) {
        // Channels exist only from Android O, so below it there is nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is left as it is, so calling this before every build only costs a
        // lookup.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.service_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        channel.description = context.getString(R.string.service_channel_description)
        channel.setShowBadge(false)
        channel.setSound(null, null)
        channel.enableVibration(false)
        manager.createNotificationChannel(channel)
    }

    /**
     * Ongoing progress notification for a transfer, updated in place.
     */
    fun progress(
        context: Context,
        title: String,
        text: String,
        done: Long,
        total: Long,
        open: Intent,
        icon: Int = R.drawable.ic_notification_transfer,
    ): Notification {
        ensureChannel(context)
        // A total of zero or less means the size is unknown, so the bar becomes indeterminate and
        // the division is skipped.
        val motionless = total <= 0
        // For example, 30 done of 120 gives 3000 / 120 = 25, and coerceIn holds a done value
        // beyond total at 100.
        val pct = if (motionless) 0 else (done * 100 / total).toInt().coerceIn(0, 100)
        // Request code 1 keeps this PendingIntent apart from the code 0 one in build, so
        // FLAG_UPDATE_CURRENT never puts one's intent into the other.
        val pi = PendingIntent.getActivity(
            context, 1, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Ongoing with only-alert-once lets the caller repost under one id on each update without
        // alerting again.
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(icon)
            .setContentTitle(title)
            .setContentText(text)
            .setProgress(100, pct, motionless)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setContentIntent(pi)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    fun build(context: Context, text: String, ongoing: Boolean = true): Notification {
        ensureChannel(context)
        // The tap always opens MainActivity, and ongoing defaults to true, so unless told
        // otherwise the notification cannot be swiped away.
        val pi = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.service_title))
            .setContentText(text)
            .setContentIntent(pi)
            .setOngoing(ongoing)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    /**
     * Posts an individual app notification, gated by the [key] toggle and by whether
     * notifications are enabled for the app (otherwise nothing is posted). With a positive
     * [timeoutMs], the system withdraws it on its own.
     *
     * Tapping the notification opens [intent]; it is self-canceling.
     */
    fun post(
        context: Context,
        key: String,
        channel: String,
        id: Int,
        title: String,
        text: String,
        intent: Intent,
        timeoutMs: Long = 0L,
        icon: Int = R.drawable.ic_notification,
    ) {
        val app = context.applicationContext
        // The per-toggle setting is checked first, so a disabled key returns before anything else
        // is touched.
        if (!SyncSettings.notifyEnabled(app, key)) return
        val manager = NotificationManagerCompat.from(app)
        if (!manager.areNotificationsEnabled()) return // notifications disabled: post nothing.
        SyncSettings.ensureChannels(app)
        // The notification id doubles as the request code, so each id gets its own PendingIntent
        // and updating one never changes another's target.
        val pi = PendingIntent.getActivity(
            app, id, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val builder = NotificationCompat.Builder(app, channel)
            .setSmallIcon(icon)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(pi)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
        if (timeoutMs > 0) builder.setTimeoutAfter(timeoutMs)
        val notification = builder.build()
        // Any exception from notify is dropped, so posting is best-effort and callers never fail
        // here.
        runCatching { manager.notify(id, notification) }
    }

    fun cancel(context: Context, id: Int) {
        // Exceptions are dropped here as in post.
        runCatching { NotificationManagerCompat.from(context.applicationContext).cancel(id) }
    }
}
