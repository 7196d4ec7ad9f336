package vip.zadrot.chat.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import vip.zadrot.chat.data.FriendUser
import vip.zadrot.chat.ui.theme.tfGreen
import vip.zadrot.chat.ui.theme.tfRed

/**
 * Trailing buttons of a request row: accept or decline an incoming request, cancel an outgoing one.
 * A plain lambda, not a class with a composable supertype: Compose can't call such a class as a lambda.
 */
internal fun FriendSocialContent(social: SocialViewModel, user: FriendUser): @Composable () -> Unit = {
    // Which buttons show follows the user's place in the loaded lists.
    when (social.statusBetween(user.username)) {
        SocialViewModel.FriendStatus.INCOMING -> {
            IconButton(onClick = { social.respondRequest(user.username, true) }) {
                Icon(Icons.Default.Check, null, tint = tfGreen)
            }
            IconButton(onClick = { social.respondRequest(user.username, false) }) {
                Icon(Icons.Default.Close, null, tint = tfRed)
            }
        }
        SocialViewModel.FriendStatus.OUTGOING -> {
            IconButton(onClick = { social.cancelRequest(user.username) }) {
                Icon(Icons.Default.Close, null, tint = tfRed)
            }
        }
        else -> {}
    }
}
