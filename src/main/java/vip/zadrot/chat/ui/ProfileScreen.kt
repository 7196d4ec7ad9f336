package vip.zadrot.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import java.time.LocalDate
import java.time.Month
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import vip.zadrot.chat.data.Profile
import vip.zadrot.chat.ui.theme.formatFieldColors
import vip.zadrot.chat.ui.theme.chatBackground
import vip.zadrot.chat.ui.theme.tfBg
import vip.zadrot.chat.ui.theme.tfGold
import vip.zadrot.chat.ui.theme.tfGreen
import vip.zadrot.chat.ui.theme.tfMuted
import vip.zadrot.chat.ui.theme.tfPanel
import vip.zadrot.chat.ui.theme.tfRed
import vip.zadrot.chat.ui.theme.tfText

// ══════════════════════════════════════════════════════════════════════════════
//  ProfileScreen — профіль користувача: дані, дії з дружбою, день народження, адмінка.
// ══════════════════════════════════════════════════════════════════════════════

private val uk = Locale("uk")

/** "15 травня 2000", or "15 травня" without a year. */
private fun birthdayLabel(day: Int, month: Int, year: Int?): String =
    if (year != null) LocalDate.of(year, month, day).format(DateTimeFormatter.ofPattern("d MMMM yyyy", uk))
    // A leap year so that 29 February still formats.
    else LocalDate.of(2000, month, day).format(DateTimeFormatter.ofPattern("d MMMM", uk))

private fun playtimeLabel(seconds: Long): String = "${seconds / 3600} год ${seconds % 3600 / 60} хв"

@Composable
fun ProfileScreen(social: SocialViewModel, chat: ChatViewModel, onBack: () -> Unit, onOpenDm: (String) -> Unit) {
    val snackbarHost = remember { SnackbarHostState() }
    LaunchedEffect(social.snackbar) {
        social.snackbar?.let {
            snackbarHost.showSnackbar(it)
            social.snackbar = null
        }
    }
    val p = social.profile

    Box(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .imePadding()
            .navigationBarsPadding()
            .chatBackground(),
    ) {
        Column(Modifier.fillMaxSize()) {
            TopBar(title = p?.username ?: "Профіль", onBack = onBack)
            when {
                // The cached profile is shown while the fresh one loads; the spinner only when there is none.
                p == null && social.profileLoading -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = tfGold)
                    }
                }
                p == null -> {
                    Text("Профіль недоступний", color = tfMuted, fontSize = 14.sp, modifier = Modifier.padding(16.dp))
                }
                else -> {
                    val own = chat.me?.let { it.username == p.username } ?: p.isSelf
                    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 16.dp)) {
                        ProfileHeader(p)
                        ProfileInfo(p)
                        if (!own) FriendActions(p, social, onOpenDm)
                        // The date can be set only once; after that only an admin may change it.
                        if (own && p.birthDay == null) BirthdaySection(social)
                        if (p.viewerIsAdmin && !own) AdminActions(p, social, onDeleted = onBack)
                    }
                }
            }
        }
        SnackbarHost(hostState = snackbarHost, modifier = Modifier.align(Alignment.BottomCenter))
    }
}

/** A translucent rounded block, like the list rows of the other screens. */
@Composable
private fun ProfileCard(title: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 5.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = 0.05f))
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        if (title != null) {
            Text(title, color = tfMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
        }
        content()
    }
}

@Composable
private fun ProfileHeader(p: Profile) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        UserAvatar(p.steamAvatar, p.username, size = 96.dp, online = p.isOnline)
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(p.username, color = tfGold, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            if (p.birthdayToday) Text(" 🎂", fontSize = 18.sp)
            UserBadge(p.badgeEmoji, p.badgeText, p.badgeColor, p.badgeIcon)
        }
        Spacer(Modifier.height(4.dp))
        Text("${classEmoji(p.tf2Class)} ${p.tf2Class ?: "—"}", color = tfText, fontSize = 14.sp)
        if (p.isAdmin) Text("🛡 Адміністратор", color = tfGold, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            DeviceIcon(p.device)
            Spacer(Modifier.width(4.dp))
            if (p.isOnline) {
                Text("онлайн", color = tfGreen, fontSize = 13.sp)
            } else {
                val seen = relativeLastSeen(p.lastActivity)
                Text(if (seen.isEmpty()) "офлайн" else "був(ла) в мережі $seen", color = tfMuted, fontSize = 13.sp)
            }
        }
        if (p.isMuted) {
            Spacer(Modifier.height(4.dp))
            Text(
                "🔇 Заглушено " + (p.mutedUntil?.let { "до ${smartDay(it)} ${hhmm(it)}" } ?: "назавжди") +
                    (p.muteReason?.let { " — $it" } ?: ""),
                color = tfRed, fontSize = 12.sp,
            )
        }
    }
}

@Composable
private fun InfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(label, color = tfMuted, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(value, color = tfText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun ProfileInfo(p: Profile) {
    ProfileCard {
        InfoRow("З нами з", smartDay(p.createdAt).ifEmpty { "—" })
        InfoRow("Час у грі", playtimeLabel(p.playtimeSeconds))
        InfoRow("Повідомлень", p.messageCount.toString())
        val d = p.birthDay
        val m = p.birthMonth
        InfoRow("День народження", if (d != null && m != null) birthdayLabel(d, m, p.birthYear) else "—")
    }
}

@Composable
private fun GoldButton(text: String, enabled: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier,
        colors = ButtonDefaults.buttonColors(containerColor = tfGold, contentColor = tfBg),
    ) { Text(text, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
}

@Composable
private fun PlainButton(text: String, enabled: Boolean, modifier: Modifier = Modifier, color: Color = tfText, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, enabled = enabled, modifier = modifier) {
        Text(text, fontSize = 13.sp, color = color)
    }
}

/** Friendship actions by the status the server reported for this profile. */
@Composable
private fun FriendActions(p: Profile, social: SocialViewModel, onOpenDm: (String) -> Unit) {
    val idle = !social.actionBusy
    ProfileCard {
        when (p.friendStatus) {
            "friends" -> Text("✓ Ви друзі", color = tfGreen, fontSize = 13.sp)
            "pending_in" -> {
                Text("Хоче додати вас у друзі", color = tfText, fontSize = 13.sp)
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    GoldButton("Прийняти", idle, Modifier.weight(1f)) { social.respondRequest(p.username, true) }
                    PlainButton("Відхилити", idle, Modifier.weight(1f), color = tfRed) { social.respondRequest(p.username, false) }
                }
            }
            "pending_out" -> {
                Text("Запит у друзі надіслано", color = tfMuted, fontSize = 13.sp)
                Spacer(Modifier.height(6.dp))
                PlainButton("Скасувати запит", idle, Modifier.fillMaxWidth()) { social.cancelRequest(p.username) }
            }
            else -> GoldButton("Додати в друзі", idle, Modifier.fillMaxWidth()) { social.addFriend(p.username) }
        }
        Spacer(Modifier.height(6.dp))
        PlainButton("Написати", true, Modifier.fillMaxWidth(), color = tfGold) { onOpenDm(p.username) }
    }
}

/** One number chosen from a drop-down list; [label] renders each value. */
@Composable
private fun PickField(value: Int, options: List<Int>, label: (Int) -> String, modifier: Modifier, onPick: (Int) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        PlainButton(label(value), true, Modifier.fillMaxWidth()) { open = true }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }, modifier = Modifier.heightIn(max = 320.dp)) {
            options.forEach { v ->
                DropdownMenuItem(text = { Text(label(v)) }, onClick = { onPick(v); open = false })
            }
        }
    }
}

/** Own profile without a birthday: pick the date, then confirm it in [BirthdayConfirmDialogContent]. */
@Composable
private fun BirthdaySection(social: SocialViewModel) {
    val confirm = remember { mutableStateOf(false) }
    val d = remember { mutableStateOf(1) }
    val m = remember { mutableStateOf(1) }
    val y = remember { mutableStateOf(2000) }
    val daysInMonth = YearMonth.of(y.value, m.value).lengthOfMonth()
    // Keeps the day inside the chosen month, e.g. 31 becomes 30 on switching to April.
    val clampDay = { d.value = d.value.coerceAtMost(YearMonth.of(y.value, m.value).lengthOfMonth()) }

    ProfileCard(title = "День народження") {
        Text("Вкажи дату народження — її можна задати лише один раз.", color = tfMuted, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            PickField(d.value, (1..daysInMonth).toList(), { it.toString() }, Modifier.weight(0.8f)) { d.value = it }
            PickField(m.value, (1..12).toList(), { Month.of(it).getDisplayName(TextStyle.FULL_STANDALONE, uk) },
                Modifier.weight(1.4f)) { m.value = it; clampDay() }
            PickField(y.value, (LocalDate.now().year downTo 1900).toList(), { it.toString() }, Modifier.weight(1f)) { y.value = it; clampDay() }
        }
        Spacer(Modifier.height(8.dp))
        GoldButton("Зберегти", !social.actionBusy, Modifier.fillMaxWidth()) { confirm.value = true }
    }
    if (confirm.value) {
        Dialog(onDismissRequest = { confirm.value = false }) {
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = tfPanel,
                // Called, not passed: Compose can't invoke a class with a composable supertype as a lambda.
                content = { BirthdayConfirmDialogContent(birthdayLabel(d.value, m.value, y.value), social, confirm, d, m, y).invoke() },
            )
        }
    }
}

/** Admin tools for another user's profile: mute/unmute, badge, delete. */
@Composable
private fun AdminActions(p: Profile, social: SocialViewModel, onDeleted: () -> Unit) {
    val id = p.id ?: return
    val idle = !social.actionBusy
    var minutes by remember { mutableStateOf("60") }
    var reason by remember { mutableStateOf("") }
    val showBadge = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }

    ProfileCard(title = "Адміністрування") {
        if (p.isMuted) {
            PlainButton("Розглушити", idle, Modifier.fillMaxWidth(), color = tfGreen) { social.adminUnmute(id) }
        } else {
            OutlinedTextField(
                value = minutes,
                onValueChange = { v -> minutes = v.filter { it.isDigit() } },
                label = { Text("Хвилин (0 — назавжди)") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth(),
                colors = formatFieldColors(),
            )
            Spacer(Modifier.height(6.dp))
            OutlinedTextField(
                value = reason,
                onValueChange = { reason = it },
                label = { Text("Причина") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                colors = formatFieldColors(),
            )
            Spacer(Modifier.height(6.dp))
            GoldButton("Заглушити", idle && minutes.isNotEmpty(), Modifier.fillMaxWidth()) {
                minutes.toIntOrNull()?.let { social.adminMute(id, it, reason.trim()) }
            }
        }
        Spacer(Modifier.height(6.dp))
        PlainButton("Бейдж", idle, Modifier.fillMaxWidth(), color = tfGold) { showBadge.value = true }
        Spacer(Modifier.height(6.dp))
        PlainButton("Видалити користувача", idle, Modifier.fillMaxWidth(), color = tfRed) { confirmDelete.value = true }
    }

    if (showBadge.value) {
        // Prefilled with the current badge; the fields live as long as the dialog.
        val emoji = remember { mutableStateOf(p.badgeEmoji ?: "") }
        val text = remember { mutableStateOf(p.badgeText ?: "") }
        val color = remember { mutableStateOf(p.badgeColor ?: "") }
        Dialog(onDismissRequest = { showBadge.value = false }) {
            Surface(shape = RoundedCornerShape(14.dp), color = tfPanel) {
                BadgeDialogContent(p, emoji, text, color) { e, t, c ->
                    showBadge.value = false
                    social.adminSetBadge(id, e, t, c)
                }()
            }
        }
    }

    if (confirmDelete.value) {
        Dialog(onDismissRequest = { confirmDelete.value = false }) {
            Surface(shape = RoundedCornerShape(14.dp), color = tfPanel) {
                Column(Modifier.padding(20.dp)) {
                    Text("Видалити ${p.username}?", color = tfGold, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.size(8.dp))
                    Text("Акаунт буде видалено назавжди.", color = tfText, fontSize = 14.sp)
                    Spacer(Modifier.size(14.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(
                            onClick = { confirmDelete.value = false },
                            modifier = Modifier.weight(1f),
                            content = ProfileDialogLabels.cancelLabel,
                        )
                        Button(
                            onClick = {
                                confirmDelete.value = false
                                social.adminDeleteUser(id, onDeleted)
                            },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(containerColor = tfRed, contentColor = tfText),
                            content = ProfileDialogLabels.confirmLabel,
                        )
                    }
                }
            }
        }
    }
}
