package vip.zadrot.chat.ui

import vip.zadrot.chat.data.db.OutboxEntity

/** Queued DM outbox entries, empty on failure. */
suspend fun SocialViewModel.loadDmOutboxQueue(): List<OutboxEntity> =
    runCatching { outboxDao.dmQueue() }.getOrDefault(emptyList())
