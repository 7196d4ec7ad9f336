/*
 * Holds one message in a direct conversation, built from a server JSON object. Missing text and
 * time become empty strings, and a missing username becomes a dash.
 */
package vip.zadrot.chat.data

import org.json.JSONObject

/**
 * Сообщение в личном диалоге.
 */

data class DmMessage(
    val id: Long, val userId: Long, val message: String, val createdAt: String, val editedAt: String?,
    val isImage: Boolean, val imagePath: String?, val isVoice: Boolean, val voicePath: String?,
    val stickerFilename: String?,
    val username: String, val steamAvatar: String?, val replyUsername: String?, val replyMessage: String?,
    val device: String?,
    /** Локальное сообщение, ещё не подтверждённое сервером. */
    val pending: Boolean = false,
) {
    companion object {
        /**
         * pending is not read from JSON, so every parsed message counts as server-confirmed;
         * arguments are positional and must follow the field order.
         */
        fun from(o: JSONObject) = DmMessage(
            longish(o, "id"), longish(o, "user_id"),
            strOrNull(o, "message") ?: "", strOrNull(o, "created_at") ?: "", strOrNull(o, "edited_at"),
            boolish(o, "is_image"), strOrNull(o, "image_path"),
            boolish(o, "is_voice"), strOrNull(o, "voice_path"),
            strOrNull(o, "sticker_filename"),
            strOrNull(o, "username") ?: "—", strOrNull(o, "steam_avatar"),
            strOrNull(o, "reply_username"), strOrNull(o, "reply_message"), strOrNull(o, "device"),
        )
    }
}
