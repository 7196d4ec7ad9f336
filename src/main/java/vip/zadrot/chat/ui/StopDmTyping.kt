/*
 * Clears the typing flag sent to a direct-message peer.
 */
package vip.zadrot.chat.ui

import vip.zadrot.chat.data.ChatApi

internal suspend fun SocialViewModel.stopDmTyping(peer: String) {
    // Errors are discarded, not thrown to the caller.
    runCatching { ChatApi.setTyping(false, dmTo = peer) }
}
