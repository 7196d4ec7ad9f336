package vip.zadrot.chat.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Background poll while the app is not in the foreground: every 15 s a chat_tick from
 * session.lastNotifiedId, and a notification for each new message from someone else.
 * Runs in the app process; the foreground ChatViewModel polls itself and cancels this.
 */
object ChatPoller {
    private const val INTERVAL_MS = 15_000L
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    @Synchronized
    fun schedule(context: Context) {
        if (job?.isActive == true) return
        val app = context.applicationContext
        job = scope.launch {
            while (isActive) {
                delay(INTERVAL_MS)
                runCatching { poll(app) }
            }
        }
    }

    @Synchronized
    fun cancel(context: Context) {
        job?.cancel()
        job = null
    }

    /** One poll: notifies messages past lastNotifiedId and moves it to the newest one. */
    suspend fun poll(context: Context) {
        val session = ChatApi.session
        if (!session.hasSession()) return
        val since = session.lastNotifiedId
        val fresh = ChatApi.tick(since).messages.filter { it.id > since }.sortedBy { it.id }
        if (fresh.isEmpty()) return
        // With no mark yet the tick is the whole recent window: it only sets the mark.
        if (since > 0) {
            val myId = session.myId
            for (m in fresh) {
                if (m.userId == myId) continue
                ChatNotifications.show(context, m.username, preview(m), null, null, m.steamAvatar, null)
            }
        }
        session.lastNotifiedId = fresh.last().id
    }

    private fun preview(m: ChatMessage): String = when {
        m.isImage -> "📷 Фото" + if (m.message.isNotBlank()) " ${m.message}" else ""
        m.isVoice -> "🎤 Голосове повідомлення"
        m.stickerFilename != null -> "🎨 Стікер"
        else -> m.message
    }
}
