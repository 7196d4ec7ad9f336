/*
 * Holds one user's profile, as shown to a particular viewer, in an immutable data class built from
 * a server JSON object. The companion factory reads each property from a snake_case JSON key
 * through small typed helpers, while the viewer's admin flag comes from the caller rather than the
 * JSON. Nullable properties stay null when their helper yields null, and the Boolean, Long and Int
 * properties take whatever value their non-null helper returns.
 */
package vip.zadrot.chat.data

import org.json.JSONObject

/**
 * User-profile model parsed from a JSON object.
 */
data class Profile(
    val id: Long?,
    val username: String,
    val tf2Class: String?,
    val steamAvatar: String?,
    val steamId: String?,
    val badgeEmoji: String?,
    val badgeText: String?,
    val badgeColor: String?,
    val badgeIcon: String?,
    val device: String?,
    val isOnline: Boolean,
    val lastActivity: String?,
    val createdAt: String?,
    val playtimeSeconds: Long,
    val messageCount: Int,
    val isAdmin: Boolean,
    val isMuted: Boolean,
    val muteReason: String?,
    val mutedUntil: String?,
    val isSelf: Boolean,
    val friendStatus: String,
    val viewerIsAdmin: Boolean,
    val birthDay: Int?,
    val birthMonth: Int?,
    val birthYear: Int?,
    val birthdayToday: Boolean,
) {
    /**
     * Keeps the JSON factory on the type, so callers can build a Profile straight from a response
     * object without an existing instance.
     */
    companion object {
        /**
         * Builds a profile from [o]; a missing username becomes "—" and a missing
         * friend status becomes "none".
         */
        fun from(o: JSONObject, viewerIsAdmin: Boolean): Profile {
            // Each argument maps one snake_case key to its camelCase property. Of the fields read
            // from JSON, only username and friendStatus get a fallback default. viewerIsAdmin is
            // copied from the parameter, so the same JSON gives different Profile values for admin
            // and non-admin viewers.
            return Profile(
                id = o.longishOrNull("id"),
                username = o.strOrNull("username") ?: "—",
                tf2Class = o.strOrNull("tf2_class"),
                steamAvatar = o.strOrNull("steam_avatar"),
                steamId = o.strOrNull("steam_id"),
                badgeEmoji = o.strOrNull("badge_emoji"),
                badgeText = o.strOrNull("badge_text"),
                badgeColor = o.strOrNull("badge_color"),
                badgeIcon = o.strOrNull("badge_icon"),
                device = o.strOrNull("device"),
                isOnline = o.boolish("is_online"),
                lastActivity = o.strOrNull("last_activity"),
                createdAt = o.strOrNull("created_at"),
                playtimeSeconds = o.longish("playtime_seconds"),
                messageCount = o.intish("message_count"),
                isAdmin = o.boolish("is_admin"),
                isMuted = o.boolish("is_muted"),
                muteReason = o.strOrNull("mute_reason"),
                mutedUntil = o.strOrNull("muted_until"),
                isSelf = o.boolish("is_self"),
                friendStatus = o.strOrNull("friend_status") ?: "none",
                viewerIsAdmin = viewerIsAdmin,
                birthDay = o.intishOrNull("birth_day"),
                birthMonth = o.intishOrNull("birth_month"),
                birthYear = o.intishOrNull("birth_year"),
                birthdayToday = o.boolish("birthday_today"),
            )
        }
    }
}
