/*
 * Inserts an outbox row, silently discarding any exception the insert throws.
 */
package vip.zadrot.chat.ui

import vip.zadrot.chat.data.db.OutboxEntity

private suspend fun SocialViewModel.insertDmOutbox(row: OutboxEntity) {
    runCatching { outboxDao.insert(row) }
}
