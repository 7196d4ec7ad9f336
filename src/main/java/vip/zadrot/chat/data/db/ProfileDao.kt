/*
 * Caches profiles in Room: get looks them up by username and returns null when none is found,
 * upsert overwrites any conflicting row, and clear empties the table.
 */
package vip.zadrot.chat.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ProfileDao {
    @Query("SELECT * FROM profiles WHERE username = :username")
    suspend fun get(username: String): ProfileEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: ProfileEntity)

    @Query("DELETE FROM profiles")
    suspend fun clear()
}
