package vip.zadrot.chat.ui

import vip.zadrot.chat.data.Conversation
import vip.zadrot.chat.data.db.toModel

/** conversations from cache, empty on failure */
suspend fun SocialViewModel.loadCachedConversations(): List<Conversation> =
    runCatching { convDao.all().map { it.toModel() } }.getOrDefault(emptyList())
