package vip.zadrot.chat.ui

import vip.zadrot.chat.data.db.DmMessageEntity

/** Recent cached 1:1 messages for [peer], at most 200, or an empty list on failure. */
internal suspend fun loadRecentDm(model: SocialViewModel, peer: String): List<DmMessageEntity> =
    runCatching { model.dmDao.recentForPeer(peer, 200) }.getOrDefault(emptyList())
