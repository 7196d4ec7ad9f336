/*
 * Holds the chat screen's small helpers: plain readers and writers over Compose MutableState
 * holders, microphone recording control, opening the APK link, scroll and search callbacks, and
 * two composables. toggleMic and onMicPermissionResult share the recording flag with the screen
 * and report every failure through setSnackbar on ChatViewModel. toggleMic either stops and sends
 * a running recording, starts one when RECORD_AUDIO is already granted, or only launches the
 * permission request. onMicPermissionResult takes a granted flag and repeats the same start step
 * that toggleMic performs when the permission is already held.
 */
package vip.zadrot.chat.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import vip.zadrot.chat.data.AppVersionInfo
import vip.zadrot.chat.data.ChatApi
import vip.zadrot.chat.data.VoiceRecorder
import vip.zadrot.chat.ui.theme.tfRed
import vip.zadrot.chat.ui.theme.tfText

// State readers and writers used by the chat screen, the microphone toggle and its
// permission result, the link and scroll helpers, and the icon with badge and the
// mute banner composables.

internal fun readRecording(s: MutableState<Boolean>): Boolean = s.value
/**
 * Writes go through MutableState, so any composable that read the value recomposes after the
 * change.
 */
internal fun writeRecording(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun readFlag12(s: MutableState<Boolean>): Boolean = s.value
internal fun writeFlag13(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun readText15(s: MutableState<String>): String = s.value
internal fun readFlag18(s: MutableState<Boolean>): Boolean = s.value
internal fun writeSearchActive(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun readFlag21(s: MutableState<Boolean>): Boolean = s.value
internal fun writeFlag22(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun readLong27(s: MutableState<Long>): Long = s.value
internal fun writeLong28(s: MutableState<Long>, v: Long) { s.value = v }
internal fun readFlag33(s: MutableState<Boolean>): Boolean = s.value
internal fun writeFlag34(s: MutableState<Boolean>, v: Boolean) { s.value = v }
/**
 * Dp state is exposed as a bare Float and rebuilt with .dp on write, so writing 12.5f stores
 * 12.5.dp and reading returns 12.5f again.
 */
internal fun readDp46(s: MutableState<Dp>): Float = s.value.value
internal fun writeDp47(s: MutableState<Dp>, v: Float) { s.value = v.dp }
internal fun readDp49(s: MutableState<Dp>): Float = s.value.value
internal fun writeDp50(s: MutableState<Dp>, v: Float) { s.value = v.dp }

// The helpers here and DeleteMessage.kt report through the screen's snackbar text.
internal fun ChatViewModel.setSnackbar(text: String) { snackbar = text }

// Result of the microphone permission request: start recording when granted.
internal fun onMicPermissionResult(
    recorder: VoiceRecorder,
    model: ChatViewModel,
    recording: MutableState<Boolean>,
    granted: Boolean
) {
    // When the grant is refused, the recording flag is left untouched and only the snackbar
    // changes.
    if (granted) {
        // start() reports success as a Boolean, and only a true result flips the UI into recording
        // mode.
        if (recorder.start()) {
            writeRecording(recording, true)
        } else {
            model.setSnackbar("Не вдалося почати запис")
        }
    } else {
        model.setSnackbar("Потрібен доступ до мікрофона")
    }
}

// Stops and sends a running recording, or starts one (asking for the permission first if needed).
internal fun toggleMic(
    recorder: VoiceRecorder,
    model: ChatViewModel,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    recording: MutableState<Boolean>
) {
    // The recording flag decides the direction, so one button both starts and stops a recording.
    if (readRecording(recording)) {
        val bytes = recorder.stop()
        // The flag is cleared whether or not stop() produced data, so the UI always leaves
        // recording mode after a stop.
        writeRecording(recording, false)
        // A null result from stop() is never sent and is reported as a too-short recording.
        if (bytes != null) {
            // The recorder's own mime and ext values travel with the bytes, keeping the upload
            // format matched to how it recorded.
            model.sendVoice(bytes, recorder.mime, recorder.ext)
        } else {
            model.setSnackbar("Запис закороткий")
        }
    } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        if (recorder.start()) {
            writeRecording(recording, true)
        } else {
            model.setSnackbar("Не вдалося почати запис")
        }
    } else {
        // Nothing starts here, and the recording flag stays false until a granted result reaches
        // the start step.
        launcher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

internal fun openApk(uriHandler: UriHandler, info: AppVersionInfo) {
    uriHandler.openUri(ChatApi.resolveUrl(info.apkUrl))
}

private fun launchScrollToItem(scope: CoroutineScope, listState: LazyListState, idx: Int) {
    // animateScrollToItem suspends, so it runs in a coroutine on the given scope and this call
    // returns at once.
    scope.launch { listState.animateScrollToItem(idx) }
}

private fun onSearchChanged(onSearch: (String) -> Unit, searchActive: MutableState<Boolean>, v: String) {
    // Search is marked inactive before the new text reaches onSearch.
    writeSearchActive(searchActive, false)
    onSearch(v)
}

@Composable
internal fun IconWithBadge(icon: ImageVector, desc: String, badge: Int, onClick: () -> Unit) {
    // The 40dp button fills the box, and the badge below is aligned TopEnd so it overlaps the
    // button's corner.
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = onClick, modifier = Modifier.size(40.dp)) {
            Icon(icon, desc, modifier = Modifier.size(22.dp), tint = tfText)
        }
        // A badge of zero or a negative count draws nothing.
        if (badge > 0) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(1.dp)
                    .size(15.dp)
                    .clip(CircleShape)
                    .background(tfRed),
                contentAlignment = Alignment.Center
            ) {
                // Counts above 9 are capped so the text fits the 15dp circle: 3 shows "3", while
                // 12 shows "9+".
                Text(
                    if (badge > 9) "9+" else badge.toString(),
                    color = Color.White,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

@Composable
internal fun MuteBanner(reason: String?, banned: Boolean) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(tfRed.copy(alpha = 0.85f))
            .padding(10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With banned true and reason "spam", the suffixes become " назавжди" and ": spam". A null
        // or blank reason adds no suffix.
        val what = if (banned) " назавжди" else ""
        val extra = if (!reason.isNullOrBlank()) ": $reason" else ""
        Text("🔇 Тебе заглушено$what$extra. Писати не можна.", color = Color.White, fontSize = 13.sp)
    }
}
