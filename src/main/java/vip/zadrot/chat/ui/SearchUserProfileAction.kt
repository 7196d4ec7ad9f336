/*
 * Callback that hands the searched user's username to the supplied profile-opening function when
 * invoked.
 */
package vip.zadrot.chat.ui

import vip.zadrot.chat.data.SearchUser

internal class SearchUserProfileAction(
    private val onOpenProfile: (String) -> Unit,
    private val user: SearchUser,
) : () -> Unit {
    override fun invoke() {
        onOpenProfile(user.username)
    }
}
