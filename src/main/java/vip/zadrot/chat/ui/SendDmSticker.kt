/*
 * Sends a sticker to a peer; success clears the reply target and fetches new messages, failure
 * shows the error.
 */
package vip.zadrot.chat.ui

import vip.zadrot.chat.data.ChatApi

private suspend fun SocialViewModel.sendDmSticker(stickerId: Long, reply: Long?, peer: String) {
    val error = ChatApi.sendSticker(stickerId, reply, peer)
    dmSending = false
    if (error == null) {
        dmReplyTo = null
        fetchDmNew()
    } else {
        snackbar = error
    }
}
