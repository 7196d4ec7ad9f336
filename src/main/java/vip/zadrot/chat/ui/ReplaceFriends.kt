/*
 * Swaps cached friends for fresh data, returning failures as a Result.
 */
package vip.zadrot.chat.ui

import vip.zadrot.chat.data.FriendsData
import vip.zadrot.chat.data.db.toEntities

/** cache friends */
suspend fun SocialViewModel.replaceFriends(fresh: FriendsData): Result<Unit> = runCatching {
    friendDao.replaceAll(fresh.toEntities())
    // Makes the block's value Unit.
    Unit
}
