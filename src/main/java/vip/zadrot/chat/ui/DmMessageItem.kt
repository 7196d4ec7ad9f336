/*
 * Renders one row of the DM lazy list: a date separator when the day differs from the previous
 * message, then a bubble with ownership, read state and action callbacks. The callbacks are
 * remembered per social and message pair, so the bubble keeps the same lambdas across
 * recompositions. Tapping an image writes its URL into the viewer state the caller shares.
 */
package vip.zadrot.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import vip.zadrot.chat.data.DmMessage

class DmMessageItem(
    private val items: List<DmMessage>,
    private val social: SocialViewModel,
    private val viewerUrlState: MutableState<String?>
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val message = items[index]
        // At index 0, getOrNull gives null, so the first message always gets a separator.
        val previous = social.dmMessages.getOrNull(index - 1)
        if (previous == null || dayKey(previous.createdAt) != dayKey(message.createdAt)) {
            DateSeparator(smartDay(message.createdAt))
        }
        val isMine = message.userId == social.dmMyUserId
        // Read means confirmed by the server and at or below the peer's last-read id. For example,
        // id 42 with dmPeerLastRead 45 counts as read.
        val isRead = !message.pending && message.id <= social.dmPeerLastRead
        val onEdit = remember(social, message) { { social.startDmEdit(message) } }
        val onDelete = remember(social, message) { { social.dmDelete(message) } }
        val onRetry = remember(social, message) { { social.dmRetry(message) } }
        val onImage = remember { { url: String -> viewerUrlState.value = url } }
        DmBubble(
            message,
            isMine,
            isRead,
            onEdit,
            onDelete,
            onRetry,
            onImage
        )
    }
}
