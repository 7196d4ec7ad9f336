/*
 * Renders one row of a lazy search-results list for the user at a given index: an avatar, the
 * name, an online or offline label, and a trailing element chosen by friendship status. Each click
 * handler is an action object (SearchUserProfileAction, SearchUserAcceptAction or
 * SearchUserAddAction) kept in remember, keyed on its inputs, so recomposition reuses the same
 * instance while those inputs stay equal. The list, the profile callback and SocialViewModel are
 * fixed when the object is built, and each invoke reads one entry by index.
 */
package vip.zadrot.chat.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.zadrot.chat.data.SearchUser
import vip.zadrot.chat.ui.theme.tfGreen
import vip.zadrot.chat.ui.theme.tfMuted
import vip.zadrot.chat.ui.theme.tfText

internal class SearchItemsContent(
    private val items: List<SearchUser>,
    private val onOpenProfile: (String) -> Unit,
    private val social: SocialViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items is read directly, so an index outside 0 until items.size throws; for example,
        // index 5 fails on a five-item list.
        val item = items[index]
        // A new action is built only when onOpenProfile or item changes by equality. Otherwise the
        // row keeps the same lambda across recompositions.
        val onClick: () -> Unit = remember(onOpenProfile, item) {
            SearchUserProfileAction(onOpenProfile, item)
        }
        ListRowSurface(onClick) {
            UserAvatar(
                item.steamAvatar,
                item.username,
                42.dp,
                item.isOnline
            )
            Spacer(
                modifier = Modifier.width(12.dp)
            )
            // weight(1f) gives this column the width left over after the avatar, spacer and
            // trailing element, which pushes the trailing element to the row's end.
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    text = item.username,
                    fontWeight = FontWeight.Bold,
                    color = tfText,
                    fontSize = 15.sp
                )
                // Both the text and the colour follow isOnline: true gives the online text in
                // tfGreen, false gives the offline text in tfMuted.
                Text(
                    text = if (item.isOnline) "онлайн" else "офлайн",
                    color = if (item.isOnline) tfGreen else tfMuted,
                    fontSize = 12.sp
                )
            }
            // The trailing element depends on the friendship state
            when (item.friendStatus) {
                "pending_in" -> {
                    // "pending_in" shows a check button that builds a SearchUserAcceptAction for this
                    // user.
                    val onAccept: () -> Unit = remember(social, item) {
                        SearchUserAcceptAction(social, item)
                    }
                    IconButton(onClick = onAccept) {
                        Icon(Icons.Default.Check, contentDescription = null)
                    }
                }

                "pending_out" -> {
                    // An outgoing request shows only a muted label, with no button and no action.
                    Text(
                        text = "⏳ надіслано",
                        color = tfMuted,
                        fontSize = 12.sp
                    )
                }

                "friends" -> {
                    // For existing friends the row shows a green label and offers no action.
                    Text(
                        text = "✓ у друзях",
                        color = tfGreen,
                        fontSize = 12.sp
                    )
                }

                else -> {
                    // Any other status, including unknown strings, shows an add button that builds
                    // a SearchUserAddAction for this user.
                    val onAdd: () -> Unit = remember(social, item) {
                        SearchUserAddAction(social, item)
                    }
                    IconButton(onClick = onAdd) {
                        Icon(Icons.Default.Add, contentDescription = null)
                    }
                }
            }
        }
    }
}
