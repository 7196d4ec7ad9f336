/*
 * Turns one chat_tick "users" entry into a row of the online list, using the loose JSON readers. A
 * missing username shows as "—", missing flags read as false, and missing texts stay null.
 */
package vip.zadrot.chat.data

import org.json.JSONObject

/** A row of the online list (chat_tick "users"). */
data class OnlineUser(
    val username: String,
    val steamAvatar: String?,
    val isAdmin: Boolean,
    val badgeText: String?,
    val device: String?,
    val isMuted: Boolean,
    val birthdayToday: Boolean,
) {
    companion object {
        fun from(o: JSONObject) = OnlineUser(
            username = o.strOrNull("username") ?: "—",
            steamAvatar = o.strOrNull("steam_avatar"),
            isAdmin = o.boolish("is_admin"),
            badgeText = o.strOrNull("badge_text"),
            device = o.strOrNull("device"),
            isMuted = o.boolish("is_muted"),
            birthdayToday = o.boolish("birthday_today"),
        )
    }
}
