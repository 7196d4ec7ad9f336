/*
 * Deletes a message on the server first, and only if that succeeds removes it from the in-memory
 * list and from local storage; otherwise it shows an error snackbar.
 */
package vip.zadrot.chat.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import vip.zadrot.chat.data.ChatApi
import vip.zadrot.chat.data.ChatMessage

fun ChatViewModel.deleteMessage(message: ChatMessage) {
    viewModelScope.launch {
        if (ChatApi.deleteMessage(message.id)) {
            messages.removeAll { it.id == message.id }
            // The local database delete runs on IO as a child coroutine, and deleteMessageRecord
            // discards any error it raises.
            launch(Dispatchers.IO) { deleteMessageRecord(message) }
        } else {
            setSnackbar("Не вдалося видалити")
        }
    }
}
