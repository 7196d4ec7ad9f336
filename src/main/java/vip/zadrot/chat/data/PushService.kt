package vip.zadrot.chat.data

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking

/**
 * Receives FCM events. Handles device token refresh and displays push notifications.
 */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // A failing session lookup counts as no session, so the token is only sent while logged
        // in.
        val hasSession = runCatching { ChatApi.session.hasSession() }.getOrDefault(false)
        if (hasSession) {
            // Blocks this callback until registration ends; failures are swallowed and not retried
            // here.
            runCatching { runBlocking { ChatApi.registerPushToken(token) } }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // Data payload values take precedence over the notification block, then fixed fallback
        // text.
        val title = data["title"] ?: message.notification?.title ?: "ZADROT Чат"
        val body = data["body"] ?: message.notification?.body ?: "Нове повідомлення"
        val sound = data["sound"]
        val msgType = data["type"] ?: ""
        // The sender is only passed on for direct messages.
        val sender = if (msgType == "dm") data["sender"].takeIf { !it.isNullOrBlank() } else null
        val avatar = data["avatar"].takeIf { !it.isNullOrBlank() }
        // Raffle pushes open the raffle page.
        val deepLink = if (msgType == "raffle") ChatApi.BASE.trimEnd('/') + "/raffle.html" else null
        ChatNotifications.show(applicationContext, title, body, sound, sender, avatar, deepLink)
    }
}
