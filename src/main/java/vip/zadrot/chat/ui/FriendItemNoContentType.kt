package vip.zadrot.chat.ui

import vip.zadrot.chat.data.FriendUser

// Default content type for a friend item: none.
object FriendItemNoContentType : (FriendUser) -> Any? {
    /**
     * Returning null gives every friend item the same content type.
     */
    override fun invoke(item: FriendUser): Any? = null
}
