/*
 * Reads the queued outbox entries, falling back to an empty list if the query throws.
 */
package vip.zadrot.chat.ui

import vip.zadrot.chat.data.db.OutboxEntity

suspend fun ChatViewModel.loadChatQueue(): List<OutboxEntity> =
    runCatching { outboxDao.chatQueue() }.getOrDefault(emptyList())
