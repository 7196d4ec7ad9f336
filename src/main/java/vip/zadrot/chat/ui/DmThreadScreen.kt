/*
 * Draws a one-to-one message thread from the state held in SocialViewModel and sends every user
 * action back to it. Entering the screen calls openDm and leaving it calls stopDmPolling. The
 * messages are shown in a LazyColumn that sits between two glass panels, a top bar and a composer;
 * both panels blur the list behind them through one shared HazeState, and their measured heights
 * become the list's padding. A long press on a bubble opens a menu whose choices call reply, edit
 * and delete on the view model. Tapping an image sets viewerUrl, which opens a full-screen dialog.
 */
package vip.zadrot.chat.ui

import vip.zadrot.chat.data.ChatApi
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import coil.compose.AsyncImage
import dev.chrisbanes.haze.HazeDefaults
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.haze
import dev.chrisbanes.haze.hazeChild
import vip.zadrot.chat.data.DmMessage
import vip.zadrot.chat.ui.theme.chatBackground
import vip.zadrot.chat.ui.theme.tfBg
import vip.zadrot.chat.ui.theme.tfGold
import vip.zadrot.chat.ui.theme.tfGreen
import vip.zadrot.chat.ui.theme.tfMuted
import vip.zadrot.chat.ui.theme.tfPanel
import vip.zadrot.chat.ui.theme.tfText

// ══════════════════════════════════════════════════════════════════════════════
//  DmThreadScreen — розмова 1:1.
// ══════════════════════════════════════════════════════════════════════════════

// Автоскрол прив'язаний до id найновішого повідомлення, а не до розміру списку,
// тому підвантаження старих повідомлень зверху його не запускає.
@Composable
fun DmThreadScreen(social: SocialViewModel, username: String, onBack: () -> Unit, onOpenProfile: (String) -> Unit) {
    // The effect is keyed on username. When the peer changes, Compose runs the old onDispose
    // (stopDmPolling) before it calls openDm for the new name, and leaving the screen also runs
    // stopDmPolling, so each openDm gets a matching stopDmPolling.
    DisposableEffect(username) {
        social.openDm(username)
        onDispose { social.stopDmPolling() }
    }
    val snackbarHost = remember { SnackbarHostState() }
    // This restarts each time social.snackbar changes. showSnackbar suspends until the bar is
    // gone; clearing the field to null then restarts the effect, which finds nothing to show. A
    // new message that arrives meanwhile cancels the running coroutine and shows the new text
    // instead.
    LaunchedEffect(social.snackbar) {
        social.snackbar?.let {
            snackbarHost.showSnackbar(it)
            social.snackbar = null
        }
    }

    // The list and the auto-scroll effect below share this one state.
    val listState = rememberLazyListState()
    // Повноекранний перегляд зображення в нитці (null = закрито).
    var viewerUrl by remember { mutableStateOf<String?>(null) }

    // ── Селектор зображень для DM-треду: натиск → OS picker → надсилання ──
    val dmImagePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) social.dmSendImage(uri)
    }

    // ── Авто-скрол до останнього повідомлення, коли приходить нове ──
    // Зсув на 1, якщо зверху є елемент «старіші повідомлення».
    LaunchedEffect(social.dmNewestId) {
        // With an empty list lastIndex is -1, so there is nothing to scroll to.
        if (social.dmMessages.isNotEmpty()) {
            // This counts the "older" indicator row when it is present. For 5 messages with older
            // ones available the target is 4 + 1 = 5, the final row; without older ones it is 4.
            // The list adds that row only when messages are non-empty, which this guard also
            // requires.
            val last = social.dmMessages.lastIndex + (if (social.dmHasMoreOlder) 1 else 0)
            listState.animateScrollToItem(last)
        }
    }

    // The LazyColumn is the blur source through haze(hazeState), and each panel reads from it
    // through hazeChild.
    val hazeState = remember { HazeState() }
    val hazeStyle = HazeDefaults.style(tfBg)
    val density = LocalDensity.current
    val dmGlassShape = RoundedCornerShape(26.dp)
    // Both glass panels use the same alpha and haze style, so they look the same.
    val dmGlassAlpha = 0.30f
    // Висоти верхньої панелі та панелі вводу — відступи списку під скляні панелі.
    var topBarHeightDp by remember { mutableStateOf(0.dp) }
    // Both heights start at 0.dp until onSizeChanged first reports a size in pixels. That size is
    // turned into dp with the current density and then feeds the list padding and the snackbar
    // offset.
    var inputContainerHeightDp by remember { mutableStateOf(0.dp) }

    // The insets are applied to the outer Box, so the panels, the list and the snackbar all stay
    // clear of the status bar, the keyboard and the navigation bar. The panels use zIndex 2 and
    // the snackbar uses 3, so both draw above the list.
    Box(Modifier.fillMaxSize()
        .statusBarsPadding().imePadding().navigationBarsPadding()
        .chatBackground()
    ) {
        // ── Верхня панель: назад, аватар, ім'я та статус набору ──
        Column(Modifier.align(Alignment.TopCenter).zIndex(2f).onSizeChanged { topBarHeightDp = with(density) { it.height.toDp() } }) {
            // The top bar's glass blurs whatever list content scrolls beneath it.
            GlassSurface(
                modifier = Modifier.fillMaxWidth().hazeChild(hazeState, hazeStyle),
                alpha = dmGlassAlpha,
            ) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = tfText)
                    }
                    // With weight 1f this row takes all the width the back button leaves, so the
                    // whole avatar and name area opens the peer's profile.
                    Row(
                        modifier = Modifier.weight(1f).clickable { onOpenProfile(username) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        UserAvatar(social.dmPeerAvatar, username, 36.dp)
                        Spacer(Modifier.width(10.dp))
                        Column {
                            Text(username, color = tfGold, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            // The status line shows only while the peer is typing. It reads
                            // "обирає стікер…" for the sticker typing state and "друкує…" for any
                            // other state.
                            if (social.dmPeerTyping) {
                                Text(
                                    if (social.dmPeerTypingState == ChatApi.TYPING_STATE_STICKER) "обирає стікер…"
                                    else "друкує…",
                                    color = tfGreen, fontSize = 11.sp,
                                )
                            }
                        }
                    }
                }
            }
        }

        // The contentPadding equals the measured panel heights. The first and last messages can
        // therefore scroll fully into view, while other rows still pass under the glass.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .haze(hazeState),
            state = listState,
            contentPadding = PaddingValues(
                top = topBarHeightDp,
                bottom = inputContainerHeightDp
            )
        ) {
            // Кнопка «старіші повідомлення» зверху списку.
            if (social.dmHasMoreOlder && social.dmMessages.isNotEmpty()) {
                // The fixed key keeps this row's identity stable next to the message rows, which
                // are keyed by id.
                item(key = "dm_older") { OlderMessagesIndicator(social) }
            }
            // Rows are keyed by message id, so per-row state such as an open menu stays with its
            // message when older messages are added above. A message counts as read only when it
            // is not pending and its id is at most dmPeerLastRead: with a last read of 40, id 38
            // is read and id 41 is not.
            itemsIndexed(
                items = social.dmMessages,
                key = { _, m -> m.id },
            ) { _, m ->
                DmBubble(
                    message = m,
                    isMine = m.userId == social.dmMyUserId,
                    isRead = !m.pending && m.id <= social.dmPeerLastRead,
                    onReply = { social.setDmReply(m) },
                    onEdit = { social.startDmEdit(m) },
                    onDelete = { social.deleteDm(m) },
                    onImageClick = { viewerUrl = it },
                )
            }
        }

        // ── Панель вводу: редагування/відповідь, панель форматування, поле вводу ──
        Column(Modifier.align(Alignment.BottomCenter).zIndex(2f).onSizeChanged { inputContainerHeightDp = with(density) { it.height.toDp() } },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The edit banner takes priority. The reply banner below is drawn only when no edit is
            // active, even if dmReplyTo is set.
            if (social.dmEditing != null) {
                Row(Modifier.fillMaxWidth().background(tfPanel).padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(width = 3.dp, height = 26.dp).background(tfGold))
                    Spacer(Modifier.width(8.dp))
                    Text("✏️ Редагування повідомлення", color = tfGold, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    IconButton(onClick = { social.cancelDmEdit() }, modifier = Modifier.size(26.dp)) {
                        Icon(Icons.Filled.Close, contentDescription = null, tint = tfMuted)
                    }
                }
            } else {
                // Панель відповіді — тільки коли редагування не активне.
                social.dmReplyTo?.let { r ->
                    Row(Modifier.fillMaxWidth().background(tfPanel).padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(width = 3.dp, height = 26.dp).background(tfGold))
                        Spacer(Modifier.width(8.dp))
                        // A reply target with blank text, such as an image or a sticker, shows the
                        // label "вкладення" on one line.
                        Text(r.message.ifBlank { "вкладення" }, color = tfMuted, fontSize = 12.sp,
                            maxLines = 1, modifier = Modifier.weight(1f))
                        IconButton(onClick = { social.setDmReply(null) }, modifier = Modifier.size(26.dp)) {
                            Icon(Icons.Filled.Close, contentDescription = null, tint = tfMuted)
                        }
                    }
                }
            }

            // Панель форматування з'являється, коли в полі вводу виділено текст.
            val dmSel = social.dmInput.selection.min != social.dmInput.selection.max
            // The bar gets a selection flag and the inverse of dmSending. It also gets lambdas
            // that read the selected text (empty when null) and apply a format, a link or an
            // inserted tag through the view model. The selection counts only when it is not
            // collapsed: 3..7 shows the bar, while a bare cursor at 5..5 does not.
            SelectionFormatBar(
                dmSel,
                !social.dmSending,
                { social.dmSelectedText().orEmpty() },
                { tag -> social.dmApplyFormat(tag) },
                { url -> social.dmApplyLink(url) },
                { tag -> social.dmInsert(tag) },
            )
            SuppressSelectionToolbar {
                // The same rounded shape goes to hazeChild and to GlassSurface, so the blur is
                // clipped to the panel's visible outline.
                GlassSurface(
                    modifier = Modifier.fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 6.dp)
                        .hazeChild(hazeState, dmGlassShape, hazeStyle),
                    shape = dmGlassShape,
                    alpha = dmGlassAlpha,
                ) {
                    // The composer receives the image picker launcher. A picked image goes to
                    // dmSendImage, and a cancelled pick returns a null uri, which is ignored.
                    Box { DmComposerRow(social, dmImagePicker) }
                }
            }
        }
        // Above the composer, as the chat places its own.
        SnackbarHost(
            hostState = snackbarHost,
            modifier = Modifier.align(Alignment.BottomCenter).zIndex(3f).padding(bottom = inputContainerHeightDp),
        )
    }

    // ── Повноекранний перегляд зображення з DM-нитки ──
    viewerUrl?.let { u ->
        ImageViewerDialog(url = u, onDismiss = { viewerUrl = null })
    }
}

/** Пузир повідомлення DM з меню за довгим натиском. */
@Composable
internal fun DmBubble(
    message: DmMessage,
    isMine: Boolean,
    isRead: Boolean,
    onReply: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onImageClick: (String) -> Unit,
) {
    // Each bubble keeps its own menu flag, remembered under that row's key in the list.
    var menu by remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    val bubbleColor = if (isMine) tfGreen else tfPanel
    val textColor = if (isMine) Color.White else tfText
    // Meta text is translucent white on the user's own green bubbles and muted on the peer's
    // panel-coloured ones.
    val metaColor = if (isMine) Color.White.copy(alpha = 0.8f) else tfMuted
    // Гострий кут — знизу з боку автора.
    val bubbleShape = RoundedCornerShape(
        topStart = 16.dp, topEnd = 16.dp,
        bottomStart = if (isMine) 16.dp else 4.dp,
        bottomEnd = if (isMine) 4.dp else 16.dp,
    )
    // The row spans the full width, so its alignment pushes the user's own bubbles to the end and
    // the peer's to the start.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 3.dp),
        horizontalAlignment = if (isMine) Alignment.End else Alignment.Start,
    ) {
        Box {
            // The clip comes before the background, so the fill follows the bubble shape. The
            // clickable comes before the padding, so the padded area also answers the long press
            // that opens the menu; a normal tap does nothing.
            Column(
                modifier = Modifier
                    .widthIn(max = 290.dp)
                    .clip(bubbleShape)
                    .background(bubbleColor)
                    .combinedClickable(onClick = {}, onLongClick = { menu = true })
                    .padding(horizontal = 12.dp, vertical = 7.dp),
            ) {
                if (!isMine) {
                    Text(message.username, color = tfGold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                // The quote line shows if either reply field is present. A null or blank quoted
                // text becomes "вкладення" and a missing name becomes empty, for example "↩ :
                // вкладення".
                if (message.replyMessage != null || message.replyUsername != null) {
                    val replyText = message.replyMessage?.takeIf { !it.isBlank() } ?: "вкладення"
                    Text("↩ ${message.replyUsername ?: ""}: " + replyText, color = textColor.copy(alpha = 0.7f), fontSize = 11.sp, maxLines = 2)
                }
                when {
                    // The branches are checked in order: image, then voice, then sticker, then
                    // text. A message that carries more than one of these shows only the first
                    // match.
                    message.isImage && message.imagePath != null -> {
                        // The full URL is the ChatApi.IMAGES prefix joined to the stored path, and
                        // the viewer receives that same string.
                        val url = ChatApi.IMAGES + message.imagePath
                        AsyncImage(
                            model = url, contentDescription = "Зображення",
                            // Fit — зображення показується повністю, без обрізання.
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.widthIn(max = 220.dp).clip(RoundedCornerShape(8.dp))
                                .clickable { onImageClick(url) },
                        )
                    }
                    message.isVoice && message.voicePath != null -> {
                        // The voice player gets the ChatApi.VOICES prefix joined to the stored
                        // voice path.
                        VoicePlayer(ChatApi.VOICES + message.voicePath, tfGold, tfText)
                    }
                    message.stickerFilename != null -> AsyncImage(
                        model = ChatApi.STICKERS + message.stickerFilename,
                        contentDescription = "Стікер", modifier = Modifier.size(110.dp),
                    )
                    else -> FormattedMessage(message.message, color = textColor)
                }
                // The meta row aligns to the bubble's end whichever side the bubble is on.
                Row(Modifier.align(Alignment.End).padding(top = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Any non-null editedAt puts the "ред. " marker before the time.
                    message.editedAt?.let { Text("ред. ", color = metaColor, fontSize = 10.sp) }
                    if (!isMine) {
                        // A device icon appears only on the peer's messages.
                        DeviceIcon(message.device, 11.dp)
                        Spacer(Modifier.width(3.dp))
                    }
                    Text(hhmm(message.createdAt), color = metaColor, fontSize = 11.sp)
                    if (isMine) {
                        Spacer(Modifier.width(4.dp))
                        // The user's own messages show "✓✓" in white once read, and a single "✓"
                        // in the meta colour otherwise.
                        Text(if (isRead) "✓✓" else "✓", color = if (isRead) Color.White else metaColor, fontSize = 12.sp)
                    }
                }
            }
            // Each item closes the menu before it runs its action.
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                DropdownMenuItem(text = { Text("Відповісти") }, onClick = { menu = false; onReply() })
                // Editing is offered only on the user's own messages that have non-blank text, so
                // image, voice and sticker messages with empty text cannot be edited.
                if (isMine && message.message.isNotBlank()) {
                    DropdownMenuItem(text = { Text("Редагувати") }, onClick = { menu = false; onEdit() })
                }
                // Copy puts the raw message string on the clipboard as plain AnnotatedString text.
                if (message.message.isNotBlank()) {
                    DropdownMenuItem(text = { Text("Копіювати") }, onClick = { menu = false; clipboard.setText(AnnotatedString(message.message)) })
                }
                // Delete is offered only on the user's own messages.
                if (isMine) DropdownMenuItem(text = { Text("Видалити") }, onClick = { menu = false; onDelete() })
            }
        }
    }
}

/** Три крапки, що пульсують, в акценті. */
@Composable
private fun TypingDots() {
    // One infinite transition drives the animation for all three dots.
    val inf = rememberInfiniteTransition(label = "typing")
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Every dot fades its alpha from 0.25 to 1 over 600 ms and back, and dot i waits i*200 ms
        // (0, 200 and 400 ms) before each fade. The dots therefore light up one after another.
        repeat(3) { i ->
            val a by inf.animateFloat(
                initialValue = 0.25f, targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(600, delayMillis = i * 200), RepeatMode.Reverse), label = "dot$i",
            )
            // Each 6 dp gold circle takes its alpha from its own animated value, with 1.5 dp of
            // space on each side.
            Box(Modifier.padding(horizontal = 1.5.dp).size(6.dp).clip(CircleShape).background(tfGold.copy(alpha = a)))
        }
    }
}
