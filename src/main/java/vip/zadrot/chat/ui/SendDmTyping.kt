package vip.zadrot.chat.ui

import vip.zadrot.chat.data.ChatApi

/**
 * Fire-and-forget typing beacon for a DM peer. Swallows every failure.
 */
internal suspend fun sendDmTyping(peer: String) {
    // result and any error, including cancellation, are caught and dropped
    runCatching { ChatApi.setTyping(typing = true, state = ChatApi.TYPING_STATE_TYPING, dmTo = peer) }
}
