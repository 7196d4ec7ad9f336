/*
 * Renders a chat message as a Compose AnnotatedString with inline markdown-like styling, links,
 * tap-to-reveal spoilers and password-locked blocks. FormattedMessage finds lock tokens with
 * Crypto.LOCK_REGEX and looks up their plaintexts in DecryptCache. buildFormatted then splits the
 * text around lock matches and hands each plain stretch to appendInline, which recursively styles
 * the leftmost marker and then the rest. Taps come back through one LinkInteractionListener as
 * "spoiler:N" or "lock:token" tags. These either grow the revealed set or open DecryptDialog,
 * whose result goes into DecryptCache and shows up on the next composition.
 */
package vip.zadrot.chat.ui

import vip.zadrot.chat.data.ChatApi
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.zadrot.chat.data.Crypto
import vip.zadrot.chat.ui.theme.tfBg
import vip.zadrot.chat.ui.theme.tfGold
import vip.zadrot.chat.ui.theme.tfGreen
import vip.zadrot.chat.ui.theme.tfMuted
import vip.zadrot.chat.ui.theme.tfPanel
import vip.zadrot.chat.ui.theme.tfText

// Форматирование сообщений: Markdown-like (**жирный**, __подчёркнутый__, *курсив*, ~~зачёркнутый~~,
// ||спойлер||, `код`), ссылки ([…](url), голые URL и /path → на сервер), интерактивные спойлеры
// (тап открывает) и зашифрованные блоки (расшифровать паролем).

private val CODE = Regex("`([^`\\n]+)`")
/**
 * The label is 1 to 200 characters with no ']' or newline, and the target is 1 to 400 characters
 * with no ')' or whitespace. A longer or multi-line link is not matched here, so other patterns or
 * the bare-URL rule may pick up its parts.
 */
private val LINK = Regex("\\[([^\\]\\n]{1,200})\\]\\(([^)\\s]{1,400})\\)")
/**
 * The character class has no ')', quotes or whitespace, so a bare URL ends at the first such
 * character.
 */
private val URL = Regex("https?://[\\w./?&=#%~+-]+", RegexOption.IGNORE_CASE)
/**
 * The lazy +? keeps "**a** and **b**" as two bold runs instead of one spanning both.
 */
private val BOLD = Regex("\\*\\*([^\\n]+?)\\*\\*")
private val UNDER = Regex("__([^\\n]+?)__")
private val STRIKE = Regex("~~([^\\n]+?)~~")
private val SPOIL = Regex("\\|\\|([^\\n]+?)\\|\\|")
/**
 * A single star with no star inside. On "**b**" this pattern first matches at index 1, so BOLD at
 * index 0 is leftmost and wins.
 */
private val ITALIC = Regex("\\*([^*\\n]+?)\\*")

/**
 * Composes the formatted text and, while a lock tag has been tapped, the password dialog.
 */
@Composable
fun FormattedMessage(raw: String, modifier: Modifier = Modifier, color: Color = tfText, fontSize: TextUnit = 14.sp) {
    // Blank input composes nothing at all, not even the dialog.
    if (raw.isBlank()) return
    // Keyed on raw, so a different message starts with every spoiler hidden again.
    val revealed = remember(raw) { mutableStateOf(setOf<Int>()) }     // открытые спойлеры (по индексу)
    val lockTarget = remember { mutableStateOf<String?>(null) }       // токен, который пытаются расшифровать
    // Токены зашифрованных блоков в сообщении
    val blocks = remember(raw) { Crypto.LOCK_REGEX.findAll(raw).map { it.groupValues[1] }.toList() }
    // Уже расшифрованные блоки из DecryptCache (пересчитывается при каждой композиции)
    val decrypted: Map<String, String> =
        if (blocks.isEmpty()) emptyMap()
        else blocks.mapNotNull { t -> DecryptCache.get(t)?.let { t to it } }.toMap()
    // The listener only writes to the two MutableState holders, so one instance per raw is enough.
    val listener = remember(raw) {
        LinkInteractionListener { link ->
            if (link is LinkAnnotation.Clickable) {
                val tag = link.tag
                when {
                    // A tag whose suffix is not a number is ignored. Re-tapping an open spoiler
                    // adds a duplicate to the set, which changes nothing.
                    tag.startsWith("spoiler:") -> tag.removePrefix("spoiler:").toIntOrNull()?.let { revealed.value = revealed.value + it }
                    tag.startsWith("lock:") -> lockTarget.value = tag.removePrefix("lock:")
                }
            }
        }
    }
    // Map equality is structural, so the text is rebuilt only when the set of decrypted blocks
    // (or the colour) actually changes.
    val annotated = remember(raw, color, revealed.value, decrypted) {
        buildFormatted(raw, SpanStyle(color = color), revealed.value, decrypted, listener)
    }
    Text(text = annotated, modifier = modifier, fontSize = fontSize)

    // Clearing lockTarget after the cache put forces a recomposition. The recomputed decrypted map
    // then contains the token, which changes the remember key for annotated.
    lockTarget.value?.let { token ->
        DecryptDialog(token,
            onDismiss = { lockTarget.value = null },
            onDecrypted = { pt ->
                DecryptCache.put(token, pt)   // в кеш, чтобы блок показался расшифрованным
                lockTarget.value = null
            })
    }
}

/**
 * Walks the lock matches in order, appending the plain text before each match, then either the
 * plaintext or a clickable placeholder, and finally the tail after the last match.
 */
private fun buildFormatted(
    raw: String,
    base: SpanStyle,
    revealed: Set<Int>,
    decrypted: Map<String, String>,
    listener: LinkInteractionListener,
): AnnotatedString {
    val b = AnnotatedString.Builder()
    // One counter is shared by every appendInline call, including those for decrypted plaintext.
    // Spoilers are therefore numbered 0, 1, 2… in display order across the whole message.
    var spoilerIdx = 0            // сквозной индекс спойлера по всему сообщению
    var pos = 0
    for (m in Crypto.LOCK_REGEX.findAll(raw)) {
        // spoilerIdx++ returns the old value, so the first spoiler gets index 0.
        if (m.range.first > pos) appendInline(b, raw.substring(pos, m.range.first), base, revealed, listener) { spoilerIdx++ }
        val token = m.groupValues[1]
        val pt = decrypted[token]
        if (pt != null) {
            // Расшифрованный блок: зелёный 🔓 и открытый текст
            b.withStyle(SpanStyle(color = tfGreen)) { append("🔓 ") }
            // Plaintext gets inline formatting, but lock tokens inside it are not searched for
            // again.
            appendInline(b, pt, base, revealed, listener) { spoilerIdx++ }
        } else {
            // The tag carries the token itself, so the listener can open the dialog for exactly
            // this block.
            b.withLink(LinkAnnotation.Clickable("lock:$token", TextLinkStyles(SpanStyle(color = tfGold)), listener)) {
                append("🔒 зашифровано")
            }
        }
        // Resume right after the match so the next gap or the tail starts at the right character.
        pos = m.range.last + 1
    }
    if (pos < raw.length) appendInline(b, raw.substring(pos), base, revealed, listener) { spoilerIdx++ }
    return b.toAnnotatedString()
}

/** Инлайн-фрагмент без блокировок: ищет ближайший маркер (код/ссылка/жирный/…) рекурсивно. [nextSpoiler] —
 *  выдаёт следующий индекс спойлера (для индексации раскрытых). */
private fun appendInline(b: AnnotatedString.Builder, s: String, base: SpanStyle, revealed: Set<Int>, listener: LinkInteractionListener, nextSpoiler: () -> Int) {
    // Ends the recursion when the remainder after a marker is empty.
    if (s.isEmpty()) return
    data class Hit(val start: Int, val kind: Int, val m: MatchResult)
    val hits = listOf(
        CODE.find(s)?.let { Hit(it.range.first, 0, it) },
        LINK.find(s)?.let { Hit(it.range.first, 1, it) },
        BOLD.find(s)?.let { Hit(it.range.first, 2, it) },
        UNDER.find(s)?.let { Hit(it.range.first, 3, it) },
        STRIKE.find(s)?.let { Hit(it.range.first, 4, it) },
        SPOIL.find(s)?.let { Hit(it.range.first, 5, it) },
        ITALIC.find(s)?.let { Hit(it.range.first, 6, it) },
        // берём самый левый маркер; при равной позиции — с меньшим kind (md-ссылка раньше голого URL)
        URL.find(s)?.let { Hit(it.range.first, 7, it) },
    ).filterNotNull()
    // Takes the leftmost match, breaking ties by the lower kind. If nothing matches, the whole
    // string is appended in the current style.
    val hit = hits.minWithOrNull(compareBy({ it.start }, { it.kind })) ?: run { b.withStyle(base) { append(s) }; return }
    // Text before the marker keeps the inherited style.
    if (hit.start > 0) b.withStyle(base) { append(s.substring(0, hit.start)) }
    val m = hit.m
    // Only the bare-URL pattern has no capture group, so it gets "".
    val inner = if (m.groupValues.size > 1) m.groupValues[1] else ""
    when (hit.kind) {
        // Code content is appended verbatim, so markers inside backticks show literally.
        0 -> b.withStyle(base.copy(fontFamily = FontFamily.Monospace, background = Color.Black.copy(alpha = 0.3f))) { append(inner) }
        1 -> {
            // A rejected target appends the whole "[label](target)" as plain text without parsing
            // its inside.
            val url = safeUrl(m.groupValues[2])
            if (url == null) b.withStyle(base) { append(m.value) }
            else b.withLink(LinkAnnotation.Url(url, TextLinkStyles(SpanStyle(color = tfGold, textDecoration = TextDecoration.Underline)))) {
                appendInline(b, inner, base, revealed, listener, nextSpoiler)
            }
        }
        // Styles accumulate through base, so "**__x__**" ends up both bold and underlined.
        2 -> appendInline(b, inner, base.copy(fontWeight = FontWeight.Bold), revealed, listener, nextSpoiler)
        3 -> appendInline(b, inner, base.withDeco(TextDecoration.Underline), revealed, listener, nextSpoiler)
        4 -> appendInline(b, inner, base.withDeco(TextDecoration.LineThrough), revealed, listener, nextSpoiler)
        5 -> {
            // The index is taken in order of appearance, whether the spoiler is open or not.
            val idx = nextSpoiler()
            // An open spoiler gets a faint background and a formatted body.
            if (idx in revealed) b.withStyle(SpanStyle(background = tfMuted.copy(alpha = 0.25f))) {
                appendInline(b, inner, base, revealed, listener, nextSpoiler)
            } else b.withLink(LinkAnnotation.Clickable("spoiler:$idx", TextLinkStyles(SpanStyle(color = tfMuted, background = tfMuted)), listener)) { append(inner) }
        }
        6 -> appendInline(b, inner, base.copy(fontStyle = FontStyle.Italic), revealed, listener, nextSpoiler)
        7 -> {       // голый URL: регулярка пропускает только http(s)
            val url = m.value
            b.withLink(LinkAnnotation.Url(url, TextLinkStyles(SpanStyle(color = tfGold, textDecoration = TextDecoration.Underline)))) {
                append(url)
            }
        }
    }
    // Continues with everything after the whole match, so each marker adds one level of recursion.
    appendInline(b, s.substring(m.range.last + 1), base, revealed, listener, nextSpoiler)
}

/**
 * Adds a decoration without dropping an existing one, so underline plus strike gives both lines.
 */
private fun SpanStyle.withDeco(add: TextDecoration) =
    copy(textDecoration = textDecoration.let { if (it == null) add else TextDecoration.combine(listOf(it, add)) })

/**
 * Decides what a markdown link may open, and returns null to show it as text.
 */
private fun safeUrl(raw: String): String? {
    val c = raw.trim()
    return when {
        Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(c) -> c
        // "/" or a path starting with a single slash is put on the server base. For example "/u/5"
        // becomes BASE without its trailing slash plus "/u/5". "//host" fails this test and is
        // rejected.
        c == "/" || Regex("^/[^/]").containsMatchIn(c) -> "${ChatApi.BASE.trimEnd('/')}$c"
        else -> null    // javascript:, data:, file: и т.п. — как открытый текст
    }
}

@Composable
private fun DecryptDialog(payload: String, onDismiss: () -> Unit, onDecrypted: (String) -> Unit) {
    // These states live only while the dialog is composed, so reopening it starts empty.
    var pw by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(14.dp), color = tfPanel) {
            Column(Modifier.padding(20.dp)) {
                Text("🔓 Прочитати зашифроване", color = tfGold, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.size(10.dp))
                // Typing clears any earlier error.
                OutlinedTextField(value = pw, onValueChange = { pw = it; error = null }, modifier = Modifier.fillMaxWidth(), label = { Text("Пароль") }, singleLine = true)
                if (error != null) { Spacer(Modifier.size(6.dp)); Text(error!!, color = Color(0xFFBD3B3B), fontSize = 12.sp) }
                Spacer(Modifier.size(12.dp))
                Row(Modifier.fillMaxWidth()) {
                    OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f)) { Text("Скасувати") }
                    Spacer(Modifier.size(8.dp))
                    Button(onClick = {
                        if (pw.isNotBlank() && !busy) {
                            busy = true; error = null
                            scope.launch {
                                // Decryption runs on Dispatchers.Default. A null result counts as
                                // a wrong password.
                                val t = withContext(Dispatchers.Default) { Crypto.decrypt(payload, pw) }
                                busy = false
                                // On success the plaintext goes to the caller, which caches it and
                                // closes the dialog.
                                if (t != null) onDecrypted(t) else error = "Невірний пароль"
                            }
                        }
                    }, modifier = Modifier.weight(1f), enabled = !busy, colors = ButtonDefaults.buttonColors(containerColor = tfGold, contentColor = tfBg)) {
                        // Shows a spinner in place of the label while busy.
                        if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = tfBg) else Text("Прочитати")
                    }
                }
            }
        }
    }
}
