/*
 * Submits edited text for a direct message; success patches the list entry and ends edit mode,
 * while an error restores the original text and stays editing.
 */
package vip.zadrot.chat.ui

import androidx.compose.ui.text.input.TextFieldValue
import vip.zadrot.chat.data.ChatApi
import vip.zadrot.chat.data.DmMessage

internal suspend fun SocialViewModel.sendDmEdit(editing: DmMessage, text: String) {
    val error = ChatApi.dmEdit(editing.id, text)
    dmSending = false
    if (error == null) {
        val i = dmMessages.indexOfFirst { it.id == editing.id }
        // If the message has left the list meanwhile, only edit mode ends.
        if (i >= 0) {
            dmMessages[i] = dmMessages[i].copy(message = text, editedAt = "edited")
        }
        dmEditing = null
    } else {
        dmInput = TextFieldValue(editing.message)
        dmEditing = editing
        snackbar = error
    }
}
