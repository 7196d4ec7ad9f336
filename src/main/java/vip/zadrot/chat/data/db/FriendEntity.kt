package vip.zadrot.chat.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

// снимок списков друзей
@Entity(tableName = "friends")
data class FriendEntity(
    @PrimaryKey(autoGenerate = true) val rowId: Long = 0,
    val bucket: String,
    val position: Int,
    val username: String,
    val tf2Class: String?,
    val steamAvatar: String?,
    val steamId: String?,
    val badgeEmoji: String?,
    val badgeText: String?,
    val badgeColor: String?,
    val badgeIcon: String?,
    val isOnline: Boolean,
)
