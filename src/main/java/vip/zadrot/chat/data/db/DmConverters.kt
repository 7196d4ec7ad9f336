/*
 * Converts direct messages and conversations between their domain models and Room rows. Each row
 * holds a value its model lacks. A message row takes its peer username from the caller, and a
 * conversation row takes a list position. Reading a row back drops that value again.
 */
package vip.zadrot.chat.data.db

import vip.zadrot.chat.data.Conversation
import vip.zadrot.chat.data.DmMessage

/**
 * The entity has no pending column, so pending always comes back false here.
 */
fun DmMessageEntity.toModel(): DmMessage = DmMessage(
    id = id, userId = userId, message = message, createdAt = createdAt,
    editedAt = editedAt, isImage = isImage, imagePath = imagePath,
    isVoice = isVoice, voicePath = voicePath,
    stickerFilename = stickerFilename,
    username = username, steamAvatar = steamAvatar,
    replyUsername = replyUsername, replyMessage = replyMessage,
    device = device, pending = false,
)

/**
 * DmMessage has no peer, so the caller names the conversation. Pending is lost here because the
 * row has no column for it.
 */
fun DmMessage.toEntity(peer: String): DmMessageEntity = DmMessageEntity(
    id = id, peer = peer, userId = userId, message = message,
    createdAt = createdAt, editedAt = editedAt, isImage = isImage,
    imagePath = imagePath, isVoice = isVoice, voicePath = voicePath,
    stickerFilename = stickerFilename,
    username = username, steamAvatar = steamAvatar,
    replyUsername = replyUsername, replyMessage = replyMessage,
    device = device,
)

fun ConversationEntity.toModel(): Conversation = Conversation(
    username = username, tf2Class = tf2Class, steamAvatar = steamAvatar,
    isOnline = isOnline, lastMessage = lastMessage,
    lastIsMine = lastIsMine, lastAt = lastAt, unread = unread,
)

/**
 * Passing each conversation's list index, for example 0, 1 and 2, makes the position-ordered all()
 * query return them in that order.
 */
fun Conversation.toEntity(position: Int): ConversationEntity = ConversationEntity(
    username = username, tf2Class = tf2Class, steamAvatar = steamAvatar,
    isOnline = isOnline, lastMessage = lastMessage,
    lastIsMine = lastIsMine, lastAt = lastAt, unread = unread,
    position = position,
)
