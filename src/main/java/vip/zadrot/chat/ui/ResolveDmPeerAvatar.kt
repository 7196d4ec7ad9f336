package vip.zadrot.chat.ui

/** Peer avatar: conversation row first, then the profile cache. */
internal suspend fun resolveDmPeerAvatar(model: SocialViewModel, peer: String): String? =
    runCatching { model.convDao.get(peer)?.steamAvatar ?: model.profileDao.get(peer)?.steamAvatar }.getOrNull()
