package vip.zadrot.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import vip.zadrot.chat.data.FriendUser

class FriendRequestItemContent(
    private val items: List<FriendUser>,
    private val onOpenProfile: (FriendUser) -> Unit,
    private val social: SocialViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items; an index past the end throws instead of showing an empty
        // row.
        val user = items[index]
        // Keyed on callback and user, so recompositions reuse one profile action until either
        // changes.
        val openProfile = remember(onOpenProfile, user) {
            FriendProfileAction(onOpenProfile, user)
        }
        FriendRow(
            u = user,
            onClick = openProfile,
            trailing = FriendSocialContent(social, user),
        )
    }
}
