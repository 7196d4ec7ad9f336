/*
 * Copies chat messages field by field between the Room row and the domain model, in both
 * directions, using the same names on each side. The mapping is one to one, except that reading a
 * row also passes a literal false as the model argument that follows device, so that value never
 * comes from the database.
 */
package vip.zadrot.chat.data.db

import vip.zadrot.chat.data.ChatMessage

// ===== Converters between domain models and Room entities =====

fun ChatMessageEntity.toModel(): ChatMessage = ChatMessage(
    id = id, userId = userId, username = username, message = message,
    createdAt = createdAt, isImage = isImage, imagePath = imagePath,
    isVoice = isVoice, voicePath = voicePath, stickerId = stickerId,
    stickerFilename = stickerFilename, replyToId = replyToId,
    replyUsername = replyUsername, replyMessage = replyMessage,
    replyIsImage = replyIsImage, replyIsVoice = replyIsVoice,
    replyHasSticker = replyHasSticker,
    tf2Class = tf2Class, badgeEmoji = badgeEmoji, badgeText = badgeText,
    badgeColor = badgeColor, badgeIcon = badgeIcon,
    steamAvatar = steamAvatar, isAdmin = isAdmin,
    likes = likes, dislikes = dislikes, myReaction = myReaction,
    isSystem = isSystem, device = device, false,
)

/**
 * Builds the row from the model's fields of the same names, so any model value not named here is
 * not stored.
 */
fun ChatMessage.toEntity(): ChatMessageEntity = ChatMessageEntity(
    id = id, userId = userId, username = username, message = message,
    createdAt = createdAt, isImage = isImage, imagePath = imagePath,
    isVoice = isVoice, voicePath = voicePath, stickerId = stickerId,
    stickerFilename = stickerFilename, replyToId = replyToId,
    replyUsername = replyUsername, replyMessage = replyMessage,
    replyIsImage = replyIsImage, replyIsVoice = replyIsVoice,
    replyHasSticker = replyHasSticker,
    tf2Class = tf2Class, badgeEmoji = badgeEmoji, badgeText = badgeText,
    badgeColor = badgeColor, badgeIcon = badgeIcon,
    steamAvatar = steamAvatar, isAdmin = isAdmin,
    likes = likes, dislikes = dislikes, myReaction = myReaction,
    isSystem = isSystem, device = device,
)
