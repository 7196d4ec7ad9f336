package vip.zadrot.chat.data.db

import androidx.room.Entity

/**
 * Cached direct messages. [peer] is the other participant's username.
 */
@Entity(tableName = "dm_messages", primaryKeys = ["peer", "id"])
data class DmMessageEntity(
    val id: Long,
    val peer: String,
    val userId: Long,
    val message: String,
    val createdAt: String,
    val editedAt: String?,
    val isImage: Boolean,
    val imagePath: String?,
    val isVoice: Boolean,
    val voicePath: String?,
    val stickerFilename: String?,
    val username: String,
    val steamAvatar: String?,
    val replyUsername: String?,
    val replyMessage: String?,
    val device: String?,
)
