/*
 * Overwrites the cached conversations, returning any thrown failure as a failed Result.
 */
package vip.zadrot.chat.ui

import vip.zadrot.chat.data.Conversation
import vip.zadrot.chat.data.db.toEntity

/** cache replace convs */
suspend fun SocialViewModel.replaceConversations(fresh: List<Conversation>): Result<Unit> = runCatching {
    // Each entity receives its position within fresh.
    convDao.replaceAll(fresh.mapIndexed { i, conversation -> conversation.toEntity(i) }); Unit
}
