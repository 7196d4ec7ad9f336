package vip.zadrot.chat.ui

import vip.zadrot.chat.data.db.OutboxEntity

/**
 * Any DAO failure yields an empty queue instead of throwing.
 */
internal suspend fun ChatViewModel.queuedOutbox(): List<OutboxEntity> =
    runCatching { outboxDao.chatQueue() }.getOrDefault(emptyList())

/**
 * Insert failures are swallowed silently.
 */
internal suspend fun ChatViewModel.insertOutbox(item: OutboxEntity) { runCatching { outboxDao.insert(item) } }
