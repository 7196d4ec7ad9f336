/*
 * Room queries for cached direct messages, mostly scoped to one peer. Rows are written with
 * upsertAll and capped per peer with trimPeer.
 */
package vip.zadrot.chat.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DmMessageDao {
    /**
     * Latest [limit] messages of one conversation, newest first.
     */
    @Query(
        "SELECT * FROM dm_messages WHERE peer = :peer ORDER BY id DESC LIMIT :limit"
    )
    suspend fun recentForPeer(peer: String, limit: Int): List<DmMessageEntity>

    /**
     * Returns null when the peer has no cached rows, because MAX over no rows is NULL.
     */
    @Query("SELECT MAX(id) FROM dm_messages WHERE peer = :peer")
    suspend fun maxIdForPeer(peer: String): Long?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<DmMessageEntity>)

    /**
     * Keeps the peer's keep highest ids. With keep = 50 and 60 rows, the 10 lowest ids are
     * deleted.
     */
    @Query("DELETE FROM dm_messages WHERE peer = :peer AND id NOT IN " +
        "(SELECT id FROM dm_messages WHERE peer = :peer ORDER BY id DESC LIMIT :keep)")
    suspend fun trimPeer(peer: String, keep: Int)

    /**
     * Matches on id alone, so it removes that id under every peer.
     */
    @Query("DELETE FROM dm_messages WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("DELETE FROM dm_messages")
    suspend fun clear()
}
