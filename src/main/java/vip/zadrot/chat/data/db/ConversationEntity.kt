package vip.zadrot.chat.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A conversation in the DM list. [position] keeps the list order. */
@Entity(tableName = "conversations")
data class ConversationEntity(
    @PrimaryKey val username: String,
    val tf2Class: String?,
    val steamAvatar: String?,
    val isOnline: Boolean,
    val lastMessage: String,
    val lastIsMine: Boolean,
    val lastAt: String?,
    val unread: Int,
    val position: Int,
)
