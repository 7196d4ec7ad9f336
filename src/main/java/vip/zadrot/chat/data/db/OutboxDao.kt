/*
 * Room access to the outbox queue: rows are inserted, read per kind (chat or dm) in localId order,
 * and removed one at a time or all at once.
 */
package vip.zadrot.chat.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface OutboxDao {
    /**
     * Returns the generated localId, the key that delete later takes.
     */
    @Insert
    suspend fun insert(item: OutboxEntity): Long

    @Query("SELECT * FROM outbox WHERE kind = 'chat' ORDER BY localId")
    suspend fun chatQueue(): List<OutboxEntity>

    @Query("SELECT * FROM outbox WHERE kind = 'dm' ORDER BY localId")
    suspend fun dmQueue(): List<OutboxEntity>

    @Query("SELECT * FROM outbox WHERE kind = 'dm' AND peer = :peer ORDER BY localId")
    suspend fun dmQueueFor(peer: String): List<OutboxEntity>

    @Query("DELETE FROM outbox WHERE localId = :localId")
    suspend fun delete(localId: Long)

    @Query("DELETE FROM outbox")
    suspend fun clear()
}
