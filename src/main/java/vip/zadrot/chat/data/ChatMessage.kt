/*
 * Holds one chat message as parsed from a server JSON object, with the reply preview, author
 * badge, reaction counts and media fields kept flat on the same record. The companion's from() is
 * the only construction path shown: it reads snake_case keys and substitutes defaults for absent
 * text. The pending flag is never read from JSON, so every message built by from() has pending =
 * false.
 */
package vip.zadrot.chat.data

import org.json.JSONObject

/** Одна запись чата. */
data class ChatMessage(
    val id: Long,
    val userId: Long,
    val username: String,
    val message: String,
    val createdAt: String,
    val isImage: Boolean = false,
    val imagePath: String? = null,
    val isVoice: Boolean = false,
    val voicePath: String? = null,
    val stickerId: Long? = null,
    val stickerFilename: String? = null,
    val replyToId: Long?,
    val replyUsername: String? = null,
    val replyMessage: String? = null,
    val replyIsImage: Boolean = false,
    val replyIsVoice: Boolean = false,
    val replyHasSticker: Boolean = false,
    val tf2Class: String?,
    val badgeEmoji: String? = null,
    val badgeText: String? = null,
    val badgeColor: String? = null,
    val badgeIcon: String? = null,
    val steamAvatar: String? = null,
    val isAdmin: Boolean,
    val likes: Int = 0,
    val dislikes: Int = 0,
    val myReaction: String? = null,
    val isSystem: Boolean = false,
    val device: String? = null,
    /** true — сообщение ещё не подтверждено сервером. */
    val pending: Boolean = false,
) {
    companion object {
        /**
         * Username falls back from "username" to "username_snapshot" and then to "—". Message and
         * createdAt fall back to "" rather than null. Only the reply sticker's presence is kept:
         * replyHasSticker is true exactly when reading "reply_sticker_id" gives a non-null value,
         * and the id itself is dropped. Likes and dislikes come from the "likes_count" and
         * "dislikes_count" keys.
         */
        fun from(o: JSONObject) = ChatMessage(
            id = o.longish("id"),
            userId = o.longish("user_id"),
            username = o.strOrNull("username") ?: o.strOrNull("username_snapshot") ?: "—",
            message = o.strOrNull("message") ?: "",
            createdAt = o.strOrNull("created_at") ?: "",
            isImage = o.boolish("is_image"),
            imagePath = o.strOrNull("image_path"),
            isVoice = o.boolish("is_voice"),
            voicePath = o.strOrNull("voice_path"),
            stickerId = o.longishOrNull("sticker_id"),
            stickerFilename = o.strOrNull("sticker_filename"),
            replyToId = o.longishOrNull("reply_to_id"),
            replyUsername = o.strOrNull("reply_username"),
            replyMessage = o.strOrNull("reply_message"),
            replyIsImage = o.boolish("reply_is_image"),
            replyIsVoice = o.boolish("reply_is_voice"),
            replyHasSticker = o.longishOrNull("reply_sticker_id") != null,
            tf2Class = o.strOrNull("tf2_class"),
            badgeEmoji = o.strOrNull("badge_emoji"),
            badgeText = o.strOrNull("badge_text"),
            badgeColor = o.strOrNull("badge_color"),
            badgeIcon = o.strOrNull("badge_icon"),
            steamAvatar = o.strOrNull("steam_avatar"),
            isAdmin = o.boolish("is_admin"),
            likes = o.intish("likes_count"),
            dislikes = o.intish("dislikes_count"),
            myReaction = o.strOrNull("my_reaction"),
            isSystem = o.boolish("is_system"),
            device = o.strOrNull("device"),
        )
    }
}
