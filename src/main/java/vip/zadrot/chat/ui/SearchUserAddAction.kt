/*
 * Callback that passes friend_add and the searched user's username to the view model's
 * friendAction.
 */
package vip.zadrot.chat.ui

import vip.zadrot.chat.data.SearchUser

internal class SearchUserAddAction(
    private val social: SocialViewModel,
    private val user: SearchUser,
) : () -> Unit {
    override fun invoke() {
        social.friendAction("friend_add", user.username)
    }
}
