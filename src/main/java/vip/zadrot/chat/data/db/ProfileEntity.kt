/*
 * Defines a Room table, "profiles", with one row per username holding profile, badge, status,
 * mute, friend and birthday fields; Room maps each constructor property to a column, and nullable
 * properties become nullable columns.
 */
package vip.zadrot.chat.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Username is the primary key, so a second row with the same username conflicts, and the conflict
 * strategy of the insert decides whether it replaces, is ignored or fails.
 */
@Entity(tableName = "profiles")
data class ProfileEntity(
    @PrimaryKey val username: String,
    val id: Long?,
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
    val birthdayToday: Boolean
)
