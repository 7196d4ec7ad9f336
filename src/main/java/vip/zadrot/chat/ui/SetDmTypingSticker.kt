/*
 * Reports the sticker typing state for a peer, ignoring any failure.
 */
package vip.zadrot.chat.ui

import vip.zadrot.chat.data.ChatApi

private suspend fun setDmTypingSticker(peer: String) {
    runCatching { ChatApi.setTyping(true, ChatApi.TYPING_STATE_STICKER, peer) }
}
