package vip.zadrot.chat.ui

import vip.zadrot.chat.data.db.OutboxEntity

/** queued dm outbox entries, empty on failure */
suspend fun SocialViewModel.flushDmOutboxQueue(): List<OutboxEntity> =
    runCatching { outboxDao.dmQueue() }.getOrDefault(emptyList())
