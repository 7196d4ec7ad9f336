package vip.zadrot.chat.ui

import vip.zadrot.chat.data.db.OutboxEntity

/**
 * Any DAO failure yields an empty queue instead of throwing.
 */
internal suspend fun ChatViewModel.queuedOutbox(): List<OutboxEntity> =
    runCatching { outboxDao.chatQueue() }.getOrDefault(emptyList())

/**
 * An insert failure is shown in the snackbar, so the message is not lost unnoticed.
 */
internal suspend fun ChatViewModel.insertOutbox(item: OutboxEntity) {
    runCatching { outboxDao.insert(item) }.onFailure { snackbar = "Не вдалося зберегти повідомлення" }
}
