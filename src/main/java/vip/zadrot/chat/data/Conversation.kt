/*
 * Holds one direct-message conversation summary built from a server JSON object, with a dash
 * standing in for a missing username and an empty string for a missing last message.
 */
package vip.zadrot.chat.data

import org.json.JSONObject

/**
 * Один диалог в списке личных сообщений.
 */

data class Conversation(
    val username: String,
    val tf2Class: String?, val steamAvatar: String?, val isOnline: Boolean,
    val lastMessage: String, val lastIsMine: Boolean, val lastAt: String?,
    val unread: Int,
) {
    companion object {
        /**
         * Arguments are positional, so their order must follow the constructor's field order.
         */
        fun from(o: JSONObject) = Conversation(
            strOrNull(o, "username") ?: "—",
            strOrNull(o, "tf2_class"), strOrNull(o, "steam_avatar"), boolish(o, "is_online"),
            strOrNull(o, "last_message") ?: "", boolish(o, "last_is_mine"), strOrNull(o, "last_at"),
            intish(o, "unread"),
        )
    }
}
