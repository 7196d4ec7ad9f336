/*
 * Deletes a direct message on the server first; only after success does it drop the message from
 * the in-memory list and local database, otherwise it shows a snackbar.
 */
package vip.zadrot.chat.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import vip.zadrot.chat.data.ChatApi
import vip.zadrot.chat.data.DmMessage

internal suspend fun SocialViewModel.deleteDm(
    scope: CoroutineScope,
    message: DmMessage,
) {
    if (ChatApi.dmDelete(message.id)) {
        dmMessages.removeAll { it.id == message.id }
        // Database removal runs on IO in its own coroutine, so the caller does not wait.
        scope.launch(Dispatchers.IO) {
            deleteDmFromDb(message)
        }
    } else {
        snackbar = "Не вдалося видалити"
    }
}
