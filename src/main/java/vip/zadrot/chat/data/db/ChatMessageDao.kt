/*
 * Room queries for the cached public chat. upsertAll stores fetched rows, recentDesc reads the
 * newest first, and trimTo bounds the table size.
 */
package vip.zadrot.chat.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ChatMessageDao {
    @Query("SELECT * FROM chat_messages ORDER BY id ASC")
    suspend fun getAll(): List<ChatMessageEntity>

    /** Latest [limit] messages, newest first. */
    @Query("SELECT * FROM chat_messages ORDER BY id DESC LIMIT :limit")
    suspend fun recentDesc(limit: Int): List<ChatMessageEntity>

    /**
     * A row with an existing id is overwritten, so refreshed counts and reactions replace the old
     * ones.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<ChatMessageEntity>)

    /** Keeps the newest [keep] rows by id. */
    @Query("DELETE FROM chat_messages WHERE id NOT IN " +
        "(SELECT id FROM chat_messages ORDER BY id DESC LIMIT :keep)")
    /**
     * Drops every row below the newest keep ids: with 120 rows and keep 100, the 20 lowest ids go;
     * keep 0 empties the table.
     */
    suspend fun trimTo(keep: Int)

    @Query("DELETE FROM chat_messages WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)

    @Query("DELETE FROM chat_messages WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("DELETE FROM chat_messages")
    suspend fun clear()
}
