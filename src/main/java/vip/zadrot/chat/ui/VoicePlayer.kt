/*
 * Plays a voice message streamed from a URL in a row that toggles on tap. No MediaPlayer exists
 * until the first tap, which creates one and prepares it asynchronously. Its listeners then flip
 * the remembered flags that choose the icon and the label. All of this state is keyed on url, and
 * the DisposableEffect releases the player when the bubble leaves composition or the url changes.
 */
package vip.zadrot.chat.ui

import android.media.AudioAttributes
import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Voice message in a bubble: a play/pause button in [bg] and a label in [fg]; streams [url]. */
@Composable
fun VoicePlayer(url: String, bg: Color, fg: Color) {
    // Changing url gives fresh state, so an old player is never reused for a new address.
    var player by remember(url) { mutableStateOf<MediaPlayer?>(null) }
    var playing by remember(url) { mutableStateOf(false) }
    var loading by remember(url) { mutableStateOf(false) }
    var failed by remember(url) { mutableStateOf(false) }
    DisposableEffect(url) {
        onDispose { player?.release(); player = null }
    }

    fun toggle() {
        val p = player
        when {
            // Taps during preparation are dropped so a second MediaPlayer is not started.
            loading -> return
            p != null && playing -> { p.pause(); playing = false }
            p != null -> { p.start(); playing = true }
            else -> {
                // Prepared on the first tap, so a list of voice bubbles fetches nothing until played.
                loading = true; failed = false
                // mp is created outside runCatching so onFailure can still release it.
                val mp = MediaPlayer()
                runCatching {
                    mp.apply {
                        setAudioAttributes(AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                        setDataSource(url)
                        // Playback starts by itself once preparation ends, so the first tap both
                        // loads and plays.
                        setOnPreparedListener { loading = false; it.start(); playing = true }
                        // The player is kept and rewound to zero, so the next tap replays from the
                        // start.
                        setOnCompletionListener { playing = false; it.seekTo(0) }
                        // Clearing player makes the next tap build a new one. Returning true marks
                        // the error as handled, so the completion listener is not called.
                        setOnErrorListener { mp, _, _ ->
                            mp.release(); player = null; loading = false; playing = false; failed = true; true
                        }
                        // prepareAsync returns at once, and the listeners above report the outcome
                        // later.
                        prepareAsync()
                    }
                }.onSuccess { player = it }
                    .onFailure { mp.release(); loading = false; failed = true }
            }
        }
    }

    Row(
        Modifier.padding(vertical = 2.dp).clickable { toggle() },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(34.dp).clip(CircleShape).background(bg),
            contentAlignment = Alignment.Center,
        ) {
            Text(if (playing) "⏸" else "▶", color = Color(0xFF1E1A16), fontSize = 15.sp)
        }
        Spacer(Modifier.width(8.dp))
        Text(
            when {
                // failed is checked first, so an error label wins over every other state.
                failed -> "Не вдалося відтворити"
                loading -> "Завантаження…"
                playing -> "Відтворення…"
                else -> "🎤 Голосове повідомлення"
            },
            color = fg, fontSize = 13.sp,
        )
    }
}
