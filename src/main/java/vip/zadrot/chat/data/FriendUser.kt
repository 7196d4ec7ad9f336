/*
 * Holds one friend or friend-request entry and builds it from a server JSON object, mapping
 * snake_case keys to fields.
 */
package vip.zadrot.chat.data

import org.json.JSONObject

/** Друг/запрос в друзья. */
data class FriendUser(
    val username: String,
    val tf2Class: String?,
    val steamAvatar: String?,
    val steamId: String?,
    val badgeEmoji: String?,
    val badgeText: String?,
    val badgeColor: String?,
    val badgeIcon: String?,
    val isOnline: Boolean,
) {
    companion object {
        /**
         * Each optional text field comes straight from strOrNull, so an absent value stays null;
         * only username gets the "—" placeholder, keeping it non-null for display, and is_online
         * is read through boolish.
         */
        fun from(o: JSONObject): FriendUser = FriendUser(
            username = o.strOrNull("username") ?: "—",
            tf2Class = o.strOrNull("tf2_class"),
            steamAvatar = o.strOrNull("steam_avatar"),
            steamId = o.strOrNull("steam_id"),
            badgeEmoji = o.strOrNull("badge_emoji"),
            badgeText = o.strOrNull("badge_text"),
            badgeColor = o.strOrNull("badge_color"),
            badgeIcon = o.strOrNull("badge_icon"),
            isOnline = o.boolish("is_online"),
        )
    }
}
