/*
 * Delegates to IconRepo.refresh, and any exception reaches the caller.
 */
package vip.zadrot.chat.ui

import vip.zadrot.chat.data.IconRepo

suspend fun ChatViewModel.refreshIcons() {
    IconRepo.refresh()
}
