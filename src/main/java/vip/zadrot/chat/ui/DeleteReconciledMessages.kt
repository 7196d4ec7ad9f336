/*
 * Deletes the local row for each id; an exception stops the loop and is discarded.
 */
package vip.zadrot.chat.ui

suspend fun ChatViewModel.deleteReconciledMessages(ids: HashSet<Long>) {
    runCatching { ids.forEach { chatDao.deleteById(it) } }
}
