/*
 * Room access to the cached DM list: replaceAll writes the whole list at once, and all reads it
 * back by position.
 */
package vip.zadrot.chat.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface ConversationDao {
    @Query("SELECT * FROM conversations ORDER BY position ASC")
    suspend fun all(): List<ConversationEntity>

    @Query("SELECT * FROM conversations WHERE username = :username LIMIT 1")
    suspend fun get(username: String): ConversationEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<ConversationEntity>)

    @Query("DELETE FROM conversations")
    suspend fun clear()

    /**
     * Runs clear and insertAll in one transaction, so a failed insert rolls back the delete and no
     * reader sees the list empty between the two steps.
     */
    @Transaction
    suspend fun replaceAll(items: List<ConversationEntity>) {
        clear(); insertAll(items)
    }
}
