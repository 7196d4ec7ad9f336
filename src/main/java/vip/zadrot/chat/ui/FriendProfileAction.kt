package vip.zadrot.chat.ui

import vip.zadrot.chat.data.FriendUser

/**
 * Binds one friend row to a no-argument click that opens that user's profile.
 */
internal class FriendProfileAction(
    private val onOpenProfile: (FriendUser) -> Unit,
    private val user: FriendUser,
) : () -> Unit {
    override fun invoke() {
        onOpenProfile(user)
    }
}
