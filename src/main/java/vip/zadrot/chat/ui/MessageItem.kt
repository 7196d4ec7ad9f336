/*
 * Renders one chat message as a Compose row: system messages become a centred pill, and all others
 * become a bubble, right-aligned for the current user and left-aligned with an avatar otherwise.
 * MessageItem derives colours and corner shape from ownership and the showName/showTail flags. It
 * then stacks an optional header, an optional reply preview, exactly one content kind and a footer
 * with reactions, device and time. A long press opens a per-item menu, and every action except
 * copy goes to the caller's callbacks. Top-level helpers build preview strings, thumbnail URLs,
 * trimmed times and readable badge colours.
 */
package vip.zadrot.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import vip.zadrot.chat.data.ChatApi
import vip.zadrot.chat.data.ChatMessage
import vip.zadrot.chat.data.MeUser
import vip.zadrot.chat.ui.theme.tfBgDark
import vip.zadrot.chat.ui.theme.tfGold
import vip.zadrot.chat.ui.theme.tfGreen
import vip.zadrot.chat.ui.theme.tfMuted
import vip.zadrot.chat.ui.theme.tfPanel
import vip.zadrot.chat.ui.theme.tfPanel2
import vip.zadrot.chat.ui.theme.tfRed
import vip.zadrot.chat.ui.theme.tfText

/**
 * The same width is used for the avatar and for the spacer that replaces it, so bubbles without a
 * tail line up with the ones that have an avatar.
 */
private val AVATAR = 34.dp
/**
 * Caps the whole bubble; images inside it are capped separately at 260dp, so an image never
 * reaches this limit by itself.
 */
private val BUBBLE_MAX = 300.dp

/**
 * Повідомлення чату у вигляді бульки.
 *  - [showName] — виводимо ім'я/бейдж автора над повідомленням;
 *  - [showTail]  — хвостик на бульці, там же аватар.
 * Системні повідомлення рендеряться центрованим pill'ом.
 */
@Composable
fun MessageItem(
    m: ChatMessage,
    user: MeUser?,
    canDelete: Boolean,
    showName: Boolean = true,
    showTail: Boolean = true,
    onReply: () -> Unit,
    onDelete: () -> Unit,
    onReact: (String) -> Unit,
    onImageClick: (String) -> Unit = {},
    onUserClick: (String) -> Unit = {},
) {
    // System messages leave before any state or layout below is created, and their pill offers
    // only a delete action: no reply, reactions or copy.
    if (m.isSystem) {
        SystemMessageItem(m, canDelete, onDelete)
        return
    }
    // Each item remembers its own menu flag; the long press sets it, and every menu action clears
    // it before calling out, so the menu closes even if the callback removes the message.
    var menuOpen by remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    // With no logged-in user (user == null) every message, including one's own, is drawn as
    // someone else's.
    val isMe = user != null && m.userId == user.id

    // ── кольори бульки ────────────────────────────────────────────────
    val bubble = if (isMe) tfGreen else tfPanel
    val fg = if (isMe) Color.White else tfText
    val meta = if (isMe) Color.White.copy(alpha = 0.75f) else tfMuted

    // The tail is the single 5dp corner on the sender's side of the bottom edge. For example,
    // isMe=true and showTail=true give bottomStart 18dp and bottomEnd 5dp; with showTail=false all
    // four corners are 18dp.
    val bubbleShape = RoundedCornerShape(
        topStart = 18.dp, topEnd = 18.dp,
        bottomStart = if (isMe || !showTail) 18.dp else 5.dp,
        bottomEnd = if (!isMe || !showTail) 18.dp else 5.dp
    )

    // drawBehind works in pixels, so the stripe width is converted from dp once here using the
    // current density.
    val stripePx = with(LocalDensity.current) { 3.5f.dp.toPx() }

    // Top padding is 6dp when a name is shown and 2dp otherwise, and bottom padding is dropped for
    // tailless messages, so messages without a name or tail sit tighter together.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = 8.dp,
                top = if (showName) 6.dp else 2.dp,
                end = 8.dp,
                bottom = if (showTail) 2.dp else 0.dp
            ),
        horizontalArrangement = if (isMe) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom
    ) {
        // аватар для чужого повідомлення (лише там, де є хвостик)
        if (!isMe) {
            // Only the tailed message shows the avatar; the others reserve the same width so their
            // bubbles keep the same left edge.
            if (showTail) {
                // Keyed on the callback and the message, so the click lambda is rebuilt only when
                // either changes and stays stable across recompositions.
                val avatarClick = remember(onUserClick, m) { { onUserClick(m.username) } }
                Box(modifier = Modifier.clickable(onClick = avatarClick)) {
                    Avatar(m.steamAvatar, m.username, m.tf2Class)
                }
            } else {
                Spacer(Modifier.width(AVATAR))
            }
            Spacer(Modifier.width(6.dp))
        }

        // ── Bubble ─────────────────────────────────────────────────────
        Box {
            // Modifier order matters: clip precedes background and the stripe so both follow the
            // rounded shape, the click sits before padding so the whole bubble reacts, and the
            // 13dp start padding on others' bubbles clears the 3.5dp stripe.
            Column(
                modifier = Modifier
                    .widthIn(max = BUBBLE_MAX)
                    .clip(bubbleShape)
                    .background(bubble)
                    .then(
                        if (!isMe) Modifier.drawBehind {
                            // A full-height stripe on the left edge of others' bubbles, gold for
                            // admins and red for everyone else.
                            drawRect(
                                color = if (m.isAdmin) tfGold else tfRed,
                                size = Size(stripePx, size.height)
                            )
                        } else Modifier
                    )
                    .combinedClickable(onLongClick = { menuOpen = true }, onClick = {})
                    .padding(
                        start = if (!isMe) 13.dp else 10.dp,
                        end = 10.dp, top = 6.dp, bottom = 6.dp
                    )
            ) {
                // ── header: username + badge ──
                if (!isMe && showName) {
                    // The name header appears only on others' messages and only when showName is
                    // set; one's own bubbles never show a name.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (m.isAdmin) Text("👑 ", fontSize = 11.sp)
                        // Admins get solid gold, and everyone else gets the same gold at 85%
                        // opacity.
                        val uColor = if (m.isAdmin) tfGold else tfGold.copy(alpha = 0.85f)
                        val usernameClick = remember(onUserClick, m) { { onUserClick(m.username) } }
                        // weight(1f, fill = false) lets a long name shrink and ellipsize so the
                        // badge after it stays visible, without stretching a short name across the
                        // row.
                        Text(
                            m.username,
                            color = uColor,
                            fontWeight = FontWeight.Bold,
                            fontSize = 12.5.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier
                                .weight(1f, fill = false)
                                .clickable(onClick = usernameClick)
                        )
                        // BadgeChip draws nothing when text, emoji and icon are all blank, so
                        // authors without a badge get just the name.
                        BadgeChip(
                            m.badgeEmoji,
                            m.badgeText,
                            m.badgeColor,
                            m.badgeIcon
                        )
                    }
                    Spacer(Modifier.size(2.dp))
                }

                // ── reply preview ──
                if (m.replyToId != null && (m.replyUsername != null || m.replyMessage != null)) {
                    // Shown only when replyToId is set and at least one of replyUsername or
                    // replyMessage exists; the gold bar on its left marks it as a quote.
                    Row(
                        modifier = Modifier
                            .padding(bottom = 4.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color.Black.copy(alpha = 0.22f))
                            .padding(horizontal = 7.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier
                                .width(2.dp)
                                .heightIn(min = 16.dp)
                                .background(tfGold)
                        )
                        Spacer(Modifier.width(6.dp))
                        // A null username still keeps the separator: replyUsername null and
                        // replyMessage "hi" render as ": hi".
                        Text(
                            "${m.replyUsername ?: ""}: ${replyPreview(m)}",
                            color = fg.copy(alpha = 0.75f),
                            fontSize = 11.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }

                // ── контент ──
                if (m.stickerId != null && m.stickerFilename != null) {
                    // Стікер — окреме зображення без підкладки
                    AsyncImage(
                        model = "${ChatApi.STICKERS}${m.stickerFilename}",
                        contentDescription = "Стікер",
                        modifier = Modifier.size(120.dp)
                    )
                } else if (m.isImage && m.imagePath != null) {
                    // A sticker with both id and filename wins over an image, and an image needs
                    // imagePath; its caption is drawn underneath only when the text isn't blank.
                    Column {
                        // Media URLs are plain concatenation of a ChatApi base and the stored
                        // path, so the path is expected to be relative to that base.
                        val imageUrl = "${ChatApi.IMAGES}${m.imagePath}"
                        // The click reports the full URL, not the stored path.
                        val imgClick = remember(onImageClick, imageUrl) { { onImageClick(imageUrl) } }
                        AsyncImage(
                            model = imageUrl,
                            contentDescription = "Зображення",
                            modifier = Modifier
                                .widthIn(max = 260.dp)
                                .heightIn(max = 260.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .clickable(onClick = imgClick),
                            contentScale = ContentScale.Fit
                        )
                        if (m.message.isNotBlank()) {
                            FormattedMessage(
                                m.message,
                                modifier = Modifier.padding(top = 3.dp),
                                color = fg
                            )
                        }
                    }
                } else if (m.isVoice && m.voicePath != null) {
                    // The player's accent is white on one's own green bubble and gold on others'
                    // panel-coloured ones.
                    VoicePlayer(
                        url = "${ChatApi.VOICES}${m.voicePath}",
                        bg = if (isMe) Color.White else tfGold,
                        fg = fg
                    )
                } else {
                    // Fallback for everything else, including incomplete media. For example,
                    // isImage true with a null imagePath renders m.message as plain text.
                    FormattedMessage(m.message, color = fg)
                }

                // ── footer: лайки · пристрій · час ──
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 3.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Reactions use the fixed keys "like" and "dislike", and the selected state
                    // compares myReaction against the same keys, so both must match what the
                    // caller expects.
                    val likeClick = remember(onReact) { { onReact("like") } }
                    ReactionPill(
                        "👍", m.likes,
                        selected = m.myReaction == "like",
                        accent = tfGreen, onAccent = isMe,
                        onClick = likeClick
                    )
                    Spacer(Modifier.width(4.dp))
                    val dislikeClick = remember(onReact) { { onReact("dislike") } }
                    ReactionPill(
                        "👎", m.dislikes,
                        selected = m.myReaction == "dislike",
                        accent = tfRed, onAccent = isMe,
                        onClick = dislikeClick
                    )
                    // The weighted spacer pushes device and time to the far end, and the fixed 8dp
                    // spacer keeps a gap when the reactions already fill the width.
                    Spacer(Modifier.weight(1f))
                    Spacer(Modifier.width(8.dp))
                    // The device icon is shown only on others' messages; one's own show just the
                    // time.
                    if (!isMe) { DeviceIcon(m.device, 11.dp); Spacer(Modifier.width(3.dp)) }
                    // Shows HH:MM when createdAt has a time part after a space, and the raw string
                    // otherwise.
                    Text(shortTime(m.createdAt), color = meta, fontSize = 10.sp)
                }
            }
            // Lives in the same Box as the bubble so it anchors next to it; dismissing without a
            // choice just clears the flag.
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                val replyClick = remember(onReply) { { menuOpen = false; onReply() } }
                DropdownMenuItem(
                    text = { Text("Відповісти") },
                    onClick = replyClick
                )
                // Copy is offered only for non-blank text, so voice, sticker and bare image
                // messages don't get it.
                if (m.message.isNotBlank()) {
                    // Copies the raw message string as stored, not the formatted rendering.
                    val copyClick = remember(clipboard, m) {
                        { menuOpen = false; clipboard.setText(AnnotatedString(m.message)) }
                    }
                    DropdownMenuItem(
                        text = { Text("Скопіювати") },
                        onClick = copyClick
                    )
                }
                // Permission is decided by the caller; this item only hides or shows the entry.
                if (canDelete) {
                    val deleteClick = remember(onDelete) { { menuOpen = false; onDelete() } }
                    DropdownMenuItem(
                        text = { Text("Видалити") },
                        onClick = deleteClick
                    )
                }
            }
        }
    }
}

/**
 * Draws a circular avatar of AVATAR size with a small dark class badge overlaid in the
 * bottom-right corner.
 */
@Composable
private fun Avatar(steamAvatar: String?, username: String, tf2Class: String?) {
    Box(modifier = Modifier.size(AVATAR)) {
        // A blank URL counts as missing, so an empty string falls back to the letter circle
        // instead of a failed image load.
        if (!steamAvatar.isNullOrBlank()) {
            AsyncImage(
                model = ChatApi.resolveUrl(steamAvatar),
                contentDescription = username,
                modifier = Modifier
                    .size(AVATAR)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        } else {
            Box(
                modifier = Modifier
                    .size(AVATAR)
                    .clip(CircleShape)
                    .background(tfPanel2),
                contentAlignment = Alignment.Center
            ) {
                // Uses the first character, uppercased; an empty username leaves the circle blank.
                Text(
                    username.take(1).uppercase(),
                    color = tfGold,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        // Значок класу TF2 у правому нижньому куті аватара.
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .size(15.dp)
                .clip(CircleShape)
                .background(tfBgDark),
            contentAlignment = Alignment.Center
        ) {
            // Клас-іконка з fallback-emoji.
            CustomIcon(
                key = "class_${tf2Class.orEmpty().lowercase()}",
                fallback = classEmoji(tf2Class),
                size = 11.dp
            )
        }
    }
}

/**
 * Draws a small badge after the username from an icon or emoji plus optional text, on a background
 * colour only when a valid hex is given.
 */
@Composable
private fun BadgeChip(
    emoji: String?,
    text: String?,
    hexColor: String?,
    iconFilename: String?
) {
    // Nothing to show means no Row at all, so no stray 5dp padding is added after the name.
    if (text.isNullOrBlank() && emoji.isNullOrBlank() && iconFilename.isNullOrBlank()) return
    // col is null unless hexColor is exactly #RRGGBB; the chip then has a transparent background
    // and no horizontal padding, e.g. "#F00" or "#FF0000AA" give a bare chip.
    val col = parseHex(hexColor)
    Row(
        modifier = Modifier
            .padding(start = 5.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(col ?: Color.Transparent)
            .padding(horizontal = if (col == null) 0.dp else 4.dp, vertical = 0.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Icon takes precedence over emoji, and only one of them is drawn; the 3dp gap is added
        // only when text follows.
        when {
            !iconFilename.isNullOrBlank() -> {
                AsyncImage(
                    model = "${ChatApi.BADGE_ICONS}$iconFilename",
                    contentDescription = null,
                    modifier = Modifier.size(13.dp)
                )
                if (!text.isNullOrBlank()) Spacer(Modifier.width(3.dp))
            }
            !emoji.isNullOrBlank() -> {
                Text(emoji, fontSize = 10.sp)
                if (!text.isNullOrBlank()) Spacer(Modifier.width(3.dp))
            }
        }
        // On a coloured chip the text colour comes from its brightness; with no colour, muted text
        // is used.
        if (!text.isNullOrBlank()) {
            Text(
                text,
                color = if (col != null) onColorFor(col) else tfMuted,
                fontSize = 9.5.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * A clickable pill with an emoji and a count, tinted with the accent when selected and with a
 * neutral translucent fill otherwise.
 */
@Composable
private fun ReactionPill(
    emoji: String,
    count: Int,
    selected: Boolean,
    accent: Color,
    onAccent: Boolean,
    onClick: () -> Unit
) {
    // The neutral fill is translucent white on one's own green bubble and translucent black
    // elsewhere, so it stays visible on both backgrounds.
    val neutral = if (onAccent) Color.White.copy(alpha = 0.16f) else Color.Black.copy(alpha = 0.20f)
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(9.dp))
            .background(if (selected) accent.copy(alpha = 0.35f) else neutral)
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 1.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(emoji, fontSize = 11.sp)
        // Zero or negative counts show only the emoji.
        if (count > 0) {
            Spacer(Modifier.width(3.dp))
            Text(
                count.toString(),
                color = if (onAccent) Color.White else tfText,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

// ── helpers ──────────────────────────────────────────────────────────

fun messagePreview(m: ChatMessage): String = when {
    // Checks are ordered sticker, voice, then image, and the sticker needs only its id here,
    // unlike the bubble, which also needs the filename.
    m.stickerId != null -> "🎨 Стікер"
    m.isVoice -> "🎤 Голосове"
    // An image with caption "hi" previews as "📷 hi"; a blank caption gives the generic label.
    m.isImage -> if (m.message.isBlank()) "📷 Зображення" else "📷 ${m.message}"
    else -> m.message
}

/** Повертає URL мініатюри повідомлення або null. */
fun messageThumbUrl(m: ChatMessage): String? = when {
    // Stickers need both id and filename here, and images need their path; voice and text messages
    // have no thumbnail.
    m.stickerId != null && m.stickerFilename != null ->
        "${ChatApi.STICKERS}${m.stickerFilename}"
    m.isImage && m.imagePath != null ->
        "${ChatApi.IMAGES}${m.imagePath}"
    else -> null
}

/**
 * The order here is image, voice, then sticker, which differs from messagePreview. Without any
 * flag or text the result is empty, leaving only "name: ".
 */
private fun replyPreview(m: ChatMessage): String = when {
    m.replyIsImage -> "📷 Зображення"
    m.replyIsVoice -> "🎤 Голосове"
    m.replyHasSticker -> "🎨 Стікер"
    !m.replyMessage.isNullOrBlank() -> m.replyMessage!!
    else -> ""
}

/**
 * Keeps the first five characters after the first space. For example, "x 14:37:22" gives "14:37";
 * with no space, or fewer than five characters after it, the raw string is returned unchanged.
 */
private fun shortTime(raw: String): String {
    val t = raw.substringAfter(' ', "")
    return if (t.length >= 5) t.substring(0, 5) else raw
}

private fun parseHex(hex: String?): Color? {
    if (hex == null) return null
    // The regex accepts only the six-digit form, so shorter or alpha-bearing hex strings are
    // rejected before parsing.
    if (!Regex("^#[0-9a-fA-F]{6}$").matches(hex)) return null
    // runCatching turns any parse exception into null, so a bad colour can never crash
    // composition.
    return runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrNull()
}

/**
 * Picks dark text for bright backgrounds and the theme text colour otherwise, using weighted
 * perceived luminance.
 */
private fun onColorFor(bg: Color): Color {
    // Example: pure yellow (1, 1, 0) gives 0.886, above 0.6, so it gets dark text; pure red gives
    // 0.299 and keeps tfText.
    val lum = 0.299f * bg.red + 0.587f * bg.green + 0.114f * bg.blue
    return if (lum > 0.6f) Color(0xFF2A2118) else tfText
}

// ── preset system messages ─────────────────────────────────────────

@Composable
private fun SystemMessageItem(
    message: ChatMessage,
    canDelete: Boolean,
    onDelete: () -> Unit
) {
    // Each system pill has its own menu flag, independent of regular message items.
    var menuOpen by remember { mutableStateOf(false) }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 28.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        Box {
            // Аватар системного акаунта, якщо є, інакше шестерня.
            val systemLongClick = remember(canDelete) { { if (canDelete) menuOpen = true } }
            // combinedClickable requires an onClick, so a remembered no-op is passed; a tap does
            // nothing.
            val systemClick = remember { { } }
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.Black.copy(alpha = 0.34f))
                    .combinedClickable(onLongClick = systemLongClick, onClick = systemClick)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A blank avatar is treated as absent, so the gear glyph shows instead of an empty
                // image.
                val avatarUrl = message.steamAvatar
                    ?.takeIf { it.isNotBlank() }
                    ?.let { ChatApi.resolveUrl(it) }
                if (avatarUrl != null) {
                    AsyncImage(
                        model = avatarUrl,
                        contentDescription = "SYSTEM",
                        modifier = Modifier.size(22.dp).clip(CircleShape),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Text("⚙", fontSize = 15.sp)
                }
                Spacer(Modifier.width(8.dp))
                // weight(1f, fill = false) lets long text wrap inside the pill without forcing the
                // pill to full width.
                Column(modifier = Modifier.weight(1f, fill = false)) {
                    FormattedMessage(
                        raw = message.message,
                        color = tfText.copy(alpha = 0.9f),
                        fontSize = 12.sp
                    )
                }
            }
            // Holds a single delete entry, which closes the menu before invoking the caller's
            // delete.
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                val systemDelete = remember(onDelete) { { menuOpen = false; onDelete() } }
                DropdownMenuItem(
                    text = { Text("Видалити") },
                    onClick = systemDelete
                )
            }
        }
    }
}
