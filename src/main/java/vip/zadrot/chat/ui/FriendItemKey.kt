package vip.zadrot.chat.ui

import vip.zadrot.chat.data.FriendUser

class FriendItemKey(
    private val key: (FriendUser) -> Any,
    private val items: List<FriendUser>,
) : (Int) -> Any {
    /**
     * Maps a list position to the caller's key for that friend.
     */
    override fun invoke(index: Int): Any {
        // The index must be a valid position in items.
        return key(items[index])
    }
}
