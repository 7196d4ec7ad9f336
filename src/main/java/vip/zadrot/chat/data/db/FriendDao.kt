/*
 * Room access to the friends snapshot, with rows read back grouped by bucket and then ordered by
 * position.
 */
package vip.zadrot.chat.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface FriendDao {
    @Query("SELECT * FROM friends ORDER BY bucket, position")
    suspend fun all(): List<FriendEntity>

    @Insert
    suspend fun insertAll(items: List<FriendEntity>)

    @Query("DELETE FROM friends")
    suspend fun clear()

    // заменяет снимок списков атомарно
    @Transaction
    suspend fun replaceAll(items: List<FriendEntity>) {
        // Delete and insert run in one transaction, so if the insert fails, the old snapshot is
        // rolled back instead of being lost.
        clear()
        insertAll(items)
    }
}
