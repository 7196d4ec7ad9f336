/*
 * Shared Compose widgets and string helpers for the chat UI: avatars with an optional presence
 * dot, name badges, icons chosen by key or kind, and date separators. Badge colours go through
 * parseHexColor, and onColorOf then picks a readable text colour for the parsed background. The
 * timestamp helpers expect a raw value shaped as a date and a time separated by a space. dayKey,
 * hhmm and smartDay split on that space, and relativeLastSeen combines them after parsing the
 * whole value as a local date-time in the system zone. On a parse failure they return an empty
 * string or the raw date part instead of throwing.
 */
package vip.zadrot.chat.ui

import vip.zadrot.chat.data.ChatApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Android
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import vip.zadrot.chat.data.IconRepo
import vip.zadrot.chat.ui.theme.tfBg
import vip.zadrot.chat.ui.theme.tfGold
import vip.zadrot.chat.ui.theme.tfGreen
import vip.zadrot.chat.ui.theme.tfMuted
import vip.zadrot.chat.ui.theme.tfPanel2
import vip.zadrot.chat.ui.theme.tfText

/**
 * The image is cropped to a rounded square whose corner radius is 20% of size, which is 8dp at the
 * 40dp default. A null or blank URL falls back to a letter on a panel-coloured square of the same
 * shape, and online = null hides the status dot entirely.
 */
@Composable
fun UserAvatar(imageUrl: String?, name: String, size: Dp = 40.dp, online: Boolean? = null) {
    Box {
        if (!imageUrl.isNullOrBlank()) {
            AsyncImage(
                model = imageUrl,
                contentDescription = name,
                modifier = Modifier.size(size).clip(RoundedCornerShape(size * 0.2f)),
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(
                Modifier.size(size).clip(RoundedCornerShape(size * 0.2f)).background(tfPanel2),
                contentAlignment = Alignment.Center,
            ) {
                // An empty name yields an empty string here, so the fallback square shows no
                // letter.
                Text(name.take(1).uppercase(), color = tfGold, fontWeight = FontWeight.Bold)
            }
        }
        if (online != null) {
            // Status dot: an outer tfBg ring, then 1.5dp inset to the green or muted fill. At 40dp
            // it is 12dp; below 30dp it is held at 9dp.
            Box(
                Modifier.align(Alignment.BottomEnd).size((size * 0.3f).coerceAtLeast(9.dp))
                    .clip(CircleShape).background(tfBg).padding(1.5.dp).clip(CircleShape)
                    .background(if (online) tfGreen else tfMuted),
            )
        }
    }
}


/** Значок біля ніку.
 *
 * Рендеримо у стислому форматі: іконка (або префікс) + ім'я.
 * Колір тексту підбирається через onColorOf-авто-контраст до фону.
 *
 * Пріоритет виведення:
 *  - badgeIcon непорожній → малюємо іконку (14dp) + ім'я (якщо є).
 *  - Інакше → текстовий префікс (якщо є) + ім'я.
 *  - Якщо ніяких даних → нічого не рендеримо.
 */
@Composable
fun UserBadge(prefix: String?, name: String?, hex: String?, badgeIcon: String? = null) {
    // The badge is skipped only when all three text inputs are null or blank; a hex colour alone
    // never produces a badge.
    if (name.isNullOrBlank() && prefix.isNullOrBlank() && badgeIcon.isNullOrBlank()) return
    // A missing or invalid hex leaves bg null, which makes the row transparent, removes its
    // horizontal padding and switches the name colour to tfMuted instead of the contrast colour.
    val bg = parseHexColor(hex)
    Row(
        modifier = Modifier
            .padding(start = 6.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(bg ?: Color.Transparent)
            .padding(horizontal = if (bg != null) 5.dp else 0.dp, vertical = 1.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Іконка має вищий пріоритет
        if (!badgeIcon.isNullOrBlank()) {
            // The model is ChatApi.BADGE_ICONS with the badge key appended directly; no separator
            // is inserted between them.
            AsyncImage(
                model = "${ChatApi.BADGE_ICONS}$badgeIcon",
                contentDescription = null,
                modifier = Modifier.size(14.dp),
            )
            // The 3dp gap is added only when a name follows, so a lone icon or prefix has no
            // trailing space.
            if (!name.isNullOrBlank()) Spacer(Modifier.width(3.dp))
        } else if (!prefix.isNullOrBlank()) {
            // Фолбек: текстовий префікс
            Text(prefix, fontSize = 11.sp)
            if (!name.isNullOrBlank()) Spacer(Modifier.width(3.dp))
        }
        if (!name.isNullOrBlank()) {
            Text(name, color = if (bg != null) onColorOf(bg) else tfMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** Кастомна іконка: якщо в IconRepo задано значення для [key] — малюємо
 *  AsyncImage; інакше — [fallback] (емодзі) текстом. */
@Composable
fun CustomIcon(key: String, fallback: String, size: Dp, modifier: Modifier = Modifier) {
    // IconRepo.icons is read on each composition, and a missing or blank entry for key selects the
    // text fallback.
    val custom = IconRepo.icons[key]
    if (!custom.isNullOrBlank()) {
        AsyncImage(model = custom, contentDescription = key, modifier = modifier.size(size))
    } else {
        // The fallback text size scales with size: a 20dp icon gives 16.4sp. Unlike the image
        // branch, size is not applied to the modifier here.
        Text(fallback, modifier = modifier, fontSize = (0.82f * size.value).sp)
    }
}

/**
 * Matching is case-insensitive, and null or any unlisted class returns the default emoji.
 */
fun classEmoji(tf2Class: String?): String = when (tf2Class?.lowercase()) {
    "soldier" -> "💥"; "sniper" -> "🎯"; "spy" -> "🕵"; "pyro" -> "🔥"
    "heavy" -> "🔫"; "medic" -> "💊"; "scout" -> "🏃"; "demoman" -> "💣"; "engineer" -> "🔧"
    else -> "🎮"
}

/** Парсить `#RRGGBB` у [Color]. Повертає `null` на невалідних форматах. */
fun parseHexColor(color: String?): Color? {
    if (color == null) return null
    // Only '#' followed by exactly six hex digits passes, so shorter or eight-digit forms are
    // rejected before the platform parser runs. The catch below guards that parser call.
    if (!Regex("^#[0-9a-fA-F]{6}$").matches(color)) return null
    return try {
        Color(android.graphics.Color.parseColor(color))
    } catch (_: Throwable) {
        null
    }
}

/** Авто-контраст для тексту поверх кольору [bg]. */
fun onColorOf(bg: Color): Color {
    // Rec. 601 luma weights. White (1.0) gets the dark text colour; pure red (0.299) gets tfText.
    val luma = 0.299f * bg.red + 0.587f * bg.green + 0.114f * bg.blue
    // With the 0.6 threshold, mid grey (0.5) keeps tfText, while pure yellow (0.299 + 0.587 =
    // 0.886) switches to the dark colour.
    return if (luma > 0.6f) Color(0xFF2A2118) else tfText
}

/** Іконка пристрою: ПК / телефон / Android-додаток. */
@Composable
fun DeviceIcon(kind: String?, size: Dp = 13.dp) {
    // Kinds are matched exactly and case-sensitively, and null or any other value renders nothing.
    when (kind) {
        "desktop" -> Icon(Icons.Filled.Computer, contentDescription = "ПК",
            modifier = Modifier.size(size), tint = tfMuted)
        "app" -> Icon(Icons.Filled.Android, contentDescription = "Android-додаток",
            modifier = Modifier.size(size), tint = Color(0xFF3DDC84))
        "mobile" -> Icon(Icons.Filled.Smartphone, contentDescription = "Телефон",
            modifier = Modifier.size(size), tint = tfMuted)
        else -> {}
    }
}

/**
 * For "<date> 14:07:33", t is "14:07:33" and the result is "14:07". If the input has no space, or
 * its time part is shorter than five characters, the raw string is returned unchanged.
 */
fun hhmm(raw: String?): String {
    if (raw.isNullOrBlank()) return ""
    val t = raw.substringAfter(' ', "")
    return if (t.length >= 5) t.substring(0, 5) else raw
}

/**
 * Returns everything before the first space; a value without a space comes back whole, and null
 * becomes empty.
 */
fun dayKey(raw: String?): String = raw?.substringBefore(' ') ?: ""

/** Лейбл дня для роздільника: Сьогодні / Вчора / 3 травня / 9 грудня 2025. */
fun smartDay(raw: String?): String {
    val d = dayKey(raw); if (d.isEmpty()) return ""
    return try {
        // LocalDate.parse expects ISO year-month-day, so any other day part throws and the catch
        // returns it as-is.
        val date = java.time.LocalDate.parse(d)
        // Today comes from the device clock in the default zone, so Сьогодні and Вчора roll over
        // at local midnight.
        val today = java.time.LocalDate.now()
        when {
            date == today -> "Сьогодні"
            date == today.minusDays(1) -> "Вчора"
            // The year is added only when the date falls outside the current year, and month names
            // use the Ukrainian locale.
            date.year == today.year -> date.format(java.time.format.DateTimeFormatter.ofPattern("d MMMM", java.util.Locale("uk")))
            else -> date.format(java.time.format.DateTimeFormatter.ofPattern("d MMMM yyyy", java.util.Locale("uk")))
        }
    } catch (e: Exception) { d }
}

/** Роздільник дат, центрований, у пігулці. */
@Composable
fun DateSeparator(label: String) {
    // A blank label, such as smartDay's result for a null timestamp, suppresses the separator.
    if (label.isBlank()) return
    Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        Text(
            text = label,
            modifier = Modifier.clip(RoundedCornerShape(14.dp))
                .background(Color.Black.copy(alpha = 0.32f))
                .padding(horizontal = 14.dp, vertical = 5.dp),
            color = tfText.copy(alpha = 0.75f), fontSize = 11.sp, fontWeight = FontWeight.Bold,
        )
    }
}

/** Відносний час останнього онлайну. */
fun relativeLastSeen(raw: String?): String {
    if (raw.isNullOrBlank()) return ""
    return try {
        // The space is replaced with 'T' to fit ISO LocalDateTime.parse, and the local time is
        // converted to epoch millis through the system default zone.
        val t = java.time.LocalDateTime.parse(raw.trim().replace(' ', 'T'))
            .atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
        // Integer division floors to whole minutes, and a future timestamp gives a negative m,
        // which lands in the щойно branch.
        val m = (System.currentTimeMillis() - t) / 60000
        when {
            m < 1 -> "щойно"
            m < 60 -> "$m хв тому"
            // For example, 150 minutes gives "2 год тому". Values from 1440 to 2879 minutes are
            // labelled вчора by elapsed time rather than by calendar day, followed by the clock
            // time from hhmm.
            m < 1440 -> "${m / 60} год тому"
            m < 2880 -> "вчора о ${hhmm(raw)}"
            else -> "${smartDay(raw)} о ${hhmm(raw)}"
        }
    } catch (e: Exception) { "" }
}
