/*
 * Maps the friend and profile models to the database entity types and back, so they can be stored
 * and read as a cache. The three lists in FriendsData are flattened into one list of FriendEntity
 * rows, each tagged with a bucket string and its index in its list. toFriendsData reverses this by
 * grouping rows by bucket and sorting by index. Profiles are copied field for field in both
 * directions. The bucket strings must match exactly between the writer and the reader.
 */
package vip.zadrot.chat.data.db

import vip.zadrot.chat.data.FriendUser
import vip.zadrot.chat.data.FriendsData
import vip.zadrot.chat.data.Profile

/**
 * Private, so only toEntities supplies the bucket and position.
 */
private fun FriendUser.toEntity(bucket: String, position: Int) = FriendEntity(
    bucket = bucket,
    position = position,
    username = username,
    tf2Class = tf2Class,
    steamAvatar = steamAvatar,
    steamId = steamId,
    badgeEmoji = badgeEmoji,
    badgeText = badgeText,
    badgeColor = badgeColor,
    badgeIcon = badgeIcon,
    isOnline = isOnline,
)

/**
 * Drops bucket and position, so list order is restored only by toFriendsData.
 */
fun FriendEntity.toModel(): FriendUser = FriendUser(
    username = username,
    tf2Class = tf2Class,
    steamAvatar = steamAvatar,
    steamId = steamId,
    badgeEmoji = badgeEmoji,
    badgeText = badgeText,
    badgeColor = badgeColor,
    badgeIcon = badgeIcon,
    isOnline = isOnline,
)

/**
 * Positions restart at 0 in each bucket: friends [A, B] and incoming [C] become rows
 * (friends,0,A), (friends,1,B), (incoming,0,C).
 */
fun FriendsData.toEntities(): List<FriendEntity> = buildList {
    friends.forEachIndexed { i, user -> add(user.toEntity("friends", i)) }
    incoming.forEachIndexed { i, user -> add(user.toEntity("incoming", i)) }
    outgoing.forEachIndexed { i, user -> add(user.toEntity("outgoing", i)) }
}

/**
 * Rows are re-sorted, so they may arrive in any order. Rows whose bucket is not one of the three
 * are dropped, and an empty list gives three empty lists.
 */
fun List<FriendEntity>.toFriendsData(): FriendsData = FriendsData(
    friends = filter { it.bucket == "friends" }.sortedBy { it.position }.map { it.toModel() },
    incoming = filter { it.bucket == "incoming" }.sortedBy { it.position }.map { it.toModel() },
    outgoing = filter { it.bucket == "outgoing" }.sortedBy { it.position }.map { it.toModel() },
)

/**
 * A new Profile field has to be added both here and in toModel to be kept through the cache.
 */
fun Profile.toEntity(): ProfileEntity = ProfileEntity(
    username = username,
    id = id,
    tf2Class = tf2Class,
    steamAvatar = steamAvatar,
    steamId = steamId,
    badgeEmoji = badgeEmoji,
    badgeText = badgeText,
    badgeColor = badgeColor,
    badgeIcon = badgeIcon,
    device = device,
    isOnline = isOnline,
    lastActivity = lastActivity,
    createdAt = createdAt,
    playtimeSeconds = playtimeSeconds,
    messageCount = messageCount,
    isAdmin = isAdmin,
    isMuted = isMuted,
    muteReason = muteReason,
    mutedUntil = mutedUntil,
    isSelf = isSelf,
    friendStatus = friendStatus,
    viewerIsAdmin = viewerIsAdmin,
    birthDay = birthDay,
    birthMonth = birthMonth,
    birthYear = birthYear,
    birthdayToday = birthdayToday,
)

fun ProfileEntity.toModel(): Profile = Profile(
    id = id,
    username = username,
    tf2Class = tf2Class,
    steamAvatar = steamAvatar,
    steamId = steamId,
    badgeEmoji = badgeEmoji,
    badgeText = badgeText,
    badgeColor = badgeColor,
    badgeIcon = badgeIcon,
    device = device,
    isOnline = isOnline,
    lastActivity = lastActivity,
    createdAt = createdAt,
    playtimeSeconds = playtimeSeconds,
    messageCount = messageCount,
    isAdmin = isAdmin,
    isMuted = isMuted,
    muteReason = muteReason,
    mutedUntil = mutedUntil,
    isSelf = isSelf,
    friendStatus = friendStatus,
    viewerIsAdmin = viewerIsAdmin,
    birthDay = birthDay,
    birthMonth = birthMonth,
    birthYear = birthYear,
    birthdayToday = birthdayToday,
)
