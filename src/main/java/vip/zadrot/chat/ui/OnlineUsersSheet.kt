/*
 * Shows a modal bottom sheet of online users: a count header, an empty-state line, then a
 * height-capped scrolling list with one clickable row per user. OnlineUsersSheet keeps no state of
 * its own beyond the sheet state. Tapping a row passes that user's username to onUserClick, and
 * dismissing the sheet calls onDismiss. SmallAvatar draws each row's image from its URL, or a
 * lettered tile when the URL is missing.
 */
package vip.zadrot.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import vip.zadrot.chat.data.OnlineUser
import vip.zadrot.chat.ui.theme.tfGold
import vip.zadrot.chat.ui.theme.tfMuted
import vip.zadrot.chat.ui.theme.tfPanel2
import vip.zadrot.chat.ui.theme.tfText
import vip.zadrot.chat.ui.theme.hazardStripe

/** Шит "хто онлайн" з аватарами, іконками девайса і значками. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OnlineUsersSheet(
    users: List<OnlineUser>,
    onDismiss: () -> Unit,
    onUserClick: (String) -> Unit = {},
) {
    // skipPartiallyExpanded = true makes the sheet open straight to full height instead of
    // stopping at a half-expanded state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The background is slightly translucent, at alpha 0.94.
    val sheetColor = Color(0xFF2A241E).copy(alpha = 0.94f)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = sheetColor,
    ) {
        BlurBehindWindow()
        // A thin 5dp striped bar across the top of the sheet, used only as decoration.
        Box(
            Modifier
                .padding(horizontal = 16.dp, vertical = 2.dp)
                .fillMaxWidth()
                .height(5.dp)
                .clip(RoundedCornerShape(2.dp))
                .hazardStripe(9.dp),
        )
        // The count is the size of the list passed in, so three users read "Онлайн: 3".
        Text(
            "🟢 Онлайн: ${users.size}",
            color = tfGold, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp),
        )
        // This message is shown in addition to the LazyColumn, which then holds only the trailing
        // spacer.
        if (users.isEmpty()) {
            Text("Поки нікого…", color = tfMuted, modifier = Modifier.padding(16.dp))
        }
        // The list is capped at 460dp tall, and longer lists scroll inside that height.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 460.dp),
        ) {
            // Rows are keyed by username, and LazyColumn keys must be unique, so two entries with
            // the same username throw at runtime. The key also keeps each row's identity stable
            // when the list is reordered.
            items(users, key = { it.username }) { u ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onUserClick(u.username) }
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Маленький аватар слева
                    SmallAvatar(avatarUrl = u.steamAvatar, username = u.username)
                    Spacer(Modifier.width(10.dp))
                    // Admins get a crown in front of the name, and their name is drawn in gold and
                    // bold.
                    if (u.isAdmin) {
                        Text(
                            text = "👑 ",
                            fontSize = 14.sp,
                        )
                    }
                    // Нік адміна — золотий і жирний.
                    Text(
                        text = u.username,
                        color = if (u.isAdmin) tfGold else tfText,
                        fontSize = 15.sp,
                        fontWeight = if (u.isAdmin) FontWeight.Bold else FontWeight.Normal,
                    )
                    // The cake and the mute marker each bring their own spacer, so no gap is left
                    // when they are absent.
                    if (u.birthdayToday) {
                        Spacer(Modifier.width(5.dp))
                        Text(
                            text = "🎂",
                            fontSize = 14.sp,
                        )
                    }
                    // The badge appears only when badgeText is non-null and not blank, so null, ""
                    // or "  " show nothing.
                    u.badgeText?.takeIf { it.isNotBlank() }?.let {
                        Spacer(Modifier.width(6.dp))
                        Text(it, color = tfMuted, fontSize = 11.sp)
                    }
                    // The device icon is always shown, with a fixed 6dp gap before it.
                    Spacer(Modifier.width(6.dp))
                    DeviceIcon(u.device, size = 14.dp)
                    if (u.isMuted) {
                        Spacer(Modifier.width(6.dp))
                        Text(
                            text = "🔇",
                            fontSize = 13.sp,
                        )
                    }
                }
            }
            // A trailing 24dp spacer keeps the last row off the bottom edge of the sheet.
            item {
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Draws a 34dp rounded-square avatar.
 */
@Composable
private fun SmallAvatar(avatarUrl: String?, username: String) {
    val shape = RoundedCornerShape(7.dp)
    // isNullOrBlank sends null, "" and whitespace-only URLs to the lettered fallback tile.
    if (!avatarUrl.isNullOrBlank()) {
        // Crop fills the whole square and cuts off any overflow rather than leaving empty bands.
        AsyncImage(
            model = avatarUrl,
            contentDescription = username,
            modifier = Modifier
                .size(34.dp)
                .clip(shape),
            contentScale = ContentScale.Crop,
        )
    } else {
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(shape)
                .background(tfPanel2),
            contentAlignment = Alignment.Center,
        ) {
            // The first character is uppercased, so "alex" shows "A", while an empty username
            // leaves the tile blank.
            Text(username.take(1).uppercase(), color = tfGold, fontWeight = FontWeight.Bold)
        }
    }
}
