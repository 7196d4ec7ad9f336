/*
 * Removes one message's local database row by id, ignoring any exception.
 */
package vip.zadrot.chat.ui

import vip.zadrot.chat.data.ChatMessage

suspend fun ChatViewModel.deleteMessageRecord(message: ChatMessage) {
    runCatching { chatDao.deleteById(message.id) }
}
