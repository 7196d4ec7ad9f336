package vip.zadrot.chat.data

import org.json.JSONObject

/** A user search hit (search_users) with my friendship status toward them. */
data class SearchUser(
    val username: String,
    val steamAvatar: String?,
    val isOnline: Boolean,
    /** "none", "pending_out", "pending_in" or "friends". */
    val friendStatus: String,
) {
    companion object {
        fun from(o: JSONObject) = SearchUser(
            username = o.strOrNull("username") ?: "—",
            steamAvatar = o.strOrNull("steam_avatar"),
            isOnline = o.boolish("is_online"),
            friendStatus = o.strOrNull("friend_status") ?: "none",
        )
    }
}
