/*
 * Room database behind the local cache. It declares six entity tables at schema version 1 and
 * gives one DAO per table.
 */
package vip.zadrot.chat.data.db

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * A changed entity needs a higher version; ChatApp's destructive fallback then empties the cache.
 */
@Database(
    entities = [
        ChatMessageEntity::class, DmMessageEntity::class, ConversationEntity::class,
        OutboxEntity::class, FriendEntity::class, ProfileEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun chatMessages(): ChatMessageDao
    abstract fun dmMessages(): DmMessageDao
    abstract fun conversations(): ConversationDao
    abstract fun outbox(): OutboxDao
    abstract fun friends(): FriendDao

    // ProfileDao_Impl is written by hand, so Room must not generate one: not abstract.
    private val profileDao: ProfileDao by lazy { ProfileDao_Impl(this) }
    /**
     * Always the same lazily built instance.
     */
    fun profiles(): ProfileDao = profileDao
}
