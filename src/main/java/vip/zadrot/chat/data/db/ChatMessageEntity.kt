package vip.zadrot.chat.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Cached public chat messages: every ChatMessage field but pending (only confirmed rows are stored). */
@Entity(tableName = "chat_messages")
data class ChatMessageEntity(
    @PrimaryKey val id: Long,
    val userId: Long,
    val username: String,
    val message: String,
    val createdAt: String,
    val isImage: Boolean,
    val imagePath: String?,
    val isVoice: Boolean,
    val voicePath: String?,
    val stickerId: Long?,
    val stickerFilename: String?,
    val replyToId: Long?,
    val replyUsername: String?,
    val replyMessage: String?,
    val replyIsImage: Boolean,
    val replyIsVoice: Boolean,
    val replyHasSticker: Boolean,
    val tf2Class: String?,
    val badgeEmoji: String?,
    val badgeText: String?,
    val badgeColor: String?,
    val badgeIcon: String?,
    val steamAvatar: String?,
    val isAdmin: Boolean,
    val likes: Int,
    val dislikes: Int,
    val myReaction: String?,
    val isSystem: Boolean,
    val device: String?,
)
