package vip.zadrot.chat.data

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.net.URL
import vip.zadrot.chat.MainActivity
import vip.zadrot.chat.R

/** Posts the app's message notifications (push and background poll). */
object ChatNotifications {
    private const val CHANNEL_ID = "zadrot_messages"

    /**
     * Shows one notification. A tap opens the app, on [sender]'s DM thread when given, or
     * [deepLink] in the browser when given. sound "none" posts it silently. Nothing is posted
     * without the notification permission (API 33+).
     */
    fun show(
        context: Context,
        title: String,
        body: String,
        sound: String?,
        sender: String?,
        avatar: String?,
        deepLink: String?,
    ) {
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        val nm = NotificationManagerCompat.from(context)
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Повідомлення",
                NotificationManager.IMPORTANCE_HIGH))
        }
        val open = if (deepLink != null) Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))
        else Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (sender != null) putExtra(MainActivity.EXTRA_OPEN_DM, sender)
        }
        // One notification per DM thread (or per title); a newer one replaces it.
        val id = (sender ?: title).hashCode()
        val tap = PendingIntent.getActivity(context, id, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_zadrot_logo)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setSilent(sound == "none")
            .setContentIntent(tap)
            .apply { avatar?.let { loadAvatar(it) }?.let { setLargeIcon(it) } }
            .build()
        nm.notify(id, n)
    }

    // Best effort: the avatar is fetched here (callers are off the main thread); any failure
    // just leaves it out.
    private fun loadAvatar(url: String): Bitmap? = runCatching {
        val c = URL(ChatApi.resolveUrl(url)).openConnection().apply { connectTimeout = 5000; readTimeout = 5000 }
        c.getInputStream().use { BitmapFactory.decodeStream(it) }
    }.getOrNull()
}
