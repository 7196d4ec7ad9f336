package vip.zadrot.chat.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Message
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import vip.zadrot.chat.data.FriendUser
import vip.zadrot.chat.ui.theme.tfText

/**
 * Trailing button of a friend row: opens the direct chat with that friend.
 */
internal fun FriendDmContent(onOpenDm: (FriendUser) -> Unit, user: FriendUser): @Composable () -> Unit = {
    IconButton(onClick = { onOpenDm(user) }) {
        Icon(Icons.AutoMirrored.Outlined.Message, null, tint = tfText)
    }
}
