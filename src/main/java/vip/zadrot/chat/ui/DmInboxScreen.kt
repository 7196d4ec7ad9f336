/*
 * Shows the user's direct-message conversations as a list, and tapping a row opens that thread
 * through onOpenDm with the peer's username. DmInboxScreen starts loadConversations when it enters
 * composition. It then reads the view model's conversations list and loading flag to choose
 * between a spinner, an empty-state hint and a LazyColumn. Each ConversationRow shows the avatar
 * with its online state, the name with a class emoji, a one-line preview of the last message, its
 * time from lastAtLabel and an unread-count pill.
 */
package vip.zadrot.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.zadrot.chat.data.Conversation
import vip.zadrot.chat.ui.theme.chatBackground
import vip.zadrot.chat.ui.theme.tfBg
import vip.zadrot.chat.ui.theme.tfGold
import vip.zadrot.chat.ui.theme.tfMuted
import vip.zadrot.chat.ui.theme.tfText

// ══════════════════════════════════════════════════════════════════════════════
//  DmInboxScreen — список особистих розмов.
// ══════════════════════════════════════════════════════════════════════════════

@Composable
fun DmInboxScreen(social: SocialViewModel, onBack: () -> Unit, onOpenDm: (String) -> Unit) {
    // Each visit paints the cached inbox first, then refreshes it from the server.
    LaunchedEffect(Unit) { social.loadConversations() }

    // Read once here so that every branch below tests the same list.
    val conversations = social.conversations
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .chatBackground(),
    ) {
        TopBar(title = "Повідомлення", onBack = onBack)

        // The branches are checked in order. Loading with an empty list shows the spinner, and an
        // empty list that is not loading shows the hint. Anything else draws the list, even while
        // a refresh is still running.
        when {
            // The spinner shows only while nothing is on screen yet; a refresh keeps the old list.
            social.conversationsLoading && conversations.isEmpty() -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = tfGold)
                }
            }
            // Reached only when the list is empty and loading is false, so the hint never flashes
            // while the first load is running.
            conversations.isEmpty() -> {
                Text(
                    "Поки що немає розмов.\nНапиши другу з розділу «Друзі».",
                    color = tfMuted,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(24.dp).align(Alignment.CenterHorizontally),
                )
            }
            else -> {
                LazyColumn(Modifier.fillMaxSize()) {
                    // Each key is the username with a "c_" prefix, so rows keep their identity
                    // when the order changes. Two conversations with the same username would give
                    // duplicate keys, which LazyColumn does not accept.
                    items(conversations, key = { "c_${it.username}" }) { c ->
                        ConversationRow(c, onClick = { onOpenDm(c.username) })
                    }
                }
            }
        }
    }
}

/** Time of the last message: the hour for today, the day label otherwise. */
private fun lastAtLabel(raw: String?): String {
    // Only an exact "Сьогодні" from smartDay switches to hhmm. Any other label, such as an earlier
    // day, is shown as smartDay returned it. A null raw is passed unchanged to both helpers.
    val day = smartDay(raw)
    return if (day == "Сьогодні") hhmm(raw) else day
}

@Composable
private fun ConversationRow(c: Conversation, onClick: () -> Unit) {
    ListRowSurface(onClick = onClick) {
        UserAvatar(c.steamAvatar, c.username, size = 46.dp, online = c.isOnline)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the name and preview the width left after the avatar and the time
        // column, so long text is cut with an ellipsis instead of pushing the time off the row.
        Column(Modifier.weight(1f)) {
            Text(
                "${c.username} ${classEmoji(c.tf2Class)}",
                color = tfText,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The "Ви: " prefix marks a last message the user sent, and it is part of the same
            // single line, so it shortens the visible preview.
            Text(
                (if (c.lastIsMine) "Ви: " else "") + c.lastMessage,
                // Unread text is brighter so the rows needing an answer stand out.
                color = if (c.unread > 0) tfText else tfMuted,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.End) {
            Text(lastAtLabel(c.lastAt), color = tfMuted, fontSize = 11.sp)
            // The pill shows the exact count with no cap, unlike the "9+" in IconWithBadge.
            // widthIn(min = 20.dp) keeps a single digit round, and longer counts widen the pill.
            if (c.unread > 0) {
                Spacer(Modifier.height(4.dp))
                Text(
                    c.unread.toString(),
                    color = tfBg,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(tfGold)
                        .widthIn(min = 20.dp)
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
        }
    }
}
