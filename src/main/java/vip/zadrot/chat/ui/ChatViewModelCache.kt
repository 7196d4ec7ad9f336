/*
 * Fetches up to 200 cached messages, and any query failure yields an empty list.
 */
package vip.zadrot.chat.ui

import vip.zadrot.chat.data.db.ChatMessageEntity

internal suspend fun ChatViewModel.recentCached(): List<ChatMessageEntity> =
    runCatching { chatDao.recentDesc(200) }.getOrDefault(emptyList())
