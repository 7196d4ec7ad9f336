package vip.zadrot.chat.ui

import vip.zadrot.chat.data.FriendUser

class FriendItemContentType(
    private val contentType: (FriendUser) -> Any?,
    private val items: List<FriendUser>,
) : (Int) -> Any? {
    /**
     * Resolves a list position to the content type of that friend.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
