/*
 * Reads cached friend rows, giving an empty list if reading throws.
 */
package vip.zadrot.chat.ui

import vip.zadrot.chat.data.db.FriendEntity

suspend fun SocialViewModel.loadCachedFriends(): List<FriendEntity> =
    runCatching { friendDao.all() }.getOrDefault(emptyList())
