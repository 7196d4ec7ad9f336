/*
 * Removes an outbox row by its local id, returning any failure in the Result instead of throwing
 * it.
 */
package vip.zadrot.chat.ui

import vip.zadrot.chat.data.db.OutboxEntity

suspend fun ChatViewModel.flushOutboxEntry(entity: OutboxEntity): Result<Unit> = runCatching {
    outboxDao.delete(entity.localId)
}
