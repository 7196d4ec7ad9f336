/*
 * Always reports the typing state as true, and API errors reach the caller.
 */
package vip.zadrot.chat.ui

import vip.zadrot.chat.data.ChatApi

suspend fun ChatViewModel.sendTyping() {
    ChatApi.setTyping(true)
}
