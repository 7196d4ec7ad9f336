/*
 * Sends a sticker or voice clip through ChatApi and then resets sending. On success it clears
 * replyTo and polls; a failure goes to handleAuthError, or else to the snackbar.
 */
package vip.zadrot.chat.ui

import vip.zadrot.chat.data.ChatApi

internal suspend fun ChatViewModel.sendStickerAndFinish(stickerId: Long, replyTo: Long?) {
    val err = ChatApi.sendSticker(stickerId, replyTo)
    // The flag is reset before the branch, so it clears on success and on error alike.
    sending = false
    if (err == null) { this.replyTo = null; pollNow() }
    else if (!handleAuthError(err)) snackbar = err
}

internal suspend fun ChatViewModel.sendVoiceAndFinish(bytes: ByteArray, mime: String, ext: String, replyTo: Long?) {
    val err = ChatApi.sendVoice(bytes, mime, ext, replyTo)
    sending = false
    // sendVoice answers "" on success, unlike sendSticker's null.
    if (err.isEmpty()) { this.replyTo = null; pollNow() }
    else if (!handleAuthError(err)) snackbar = err
}
