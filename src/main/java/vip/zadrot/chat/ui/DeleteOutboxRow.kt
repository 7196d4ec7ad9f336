/*
 * Removes an outbox row by local id, returning the outcome as a Result.
 */
package vip.zadrot.chat.ui

import vip.zadrot.chat.data.db.OutboxEntity

private suspend fun SocialViewModel.deleteOutboxRow(row: OutboxEntity) =
    runCatching { outboxDao.delete(row.localId) }
