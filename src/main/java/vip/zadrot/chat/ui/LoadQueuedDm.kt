package vip.zadrot.chat.ui

import vip.zadrot.chat.data.db.OutboxEntity

/** Queued outgoing 1:1 messages for [peer], or an empty list on failure. */
internal suspend fun loadQueuedDm(model: SocialViewModel, peer: String): List<OutboxEntity> =
    runCatching { model.outboxDao.dmQueueFor(peer) }.getOrDefault(emptyList())
