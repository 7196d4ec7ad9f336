package vip.zadrot.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.hazeChild
import kotlin.text.isBlank
import vip.zadrot.chat.ui.theme.tfGold
import vip.zadrot.chat.ui.theme.tfRed
import vip.zadrot.chat.ui.theme.tfText

@Composable
private fun InputBar(
    model: ChatViewModel,
    muted: Boolean,
    recording: Boolean,
    state: HazeState,
    style: HazeStyle,
    onPickImage: () -> Unit,
    onMic: () -> Unit,
    onCancelRecording: () -> Unit,
) {
    // The haze shape matches the surface shape (26.dp) so the blur is clipped to the same rounded
    // outline; the 0.30 container alpha lets that blur show through.
    GlassSurface(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .hazeChild(state, shape = RoundedCornerShape(26.dp), style = style),
        RoundedCornerShape(26.dp),
        containerAlpha = 0.30f,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (recording) {
                IconButton(onClick = onCancelRecording) { cancelIcon() }
                // The weight keeps the cancel and stop buttons pinned to the edges.
                Row(
                    Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier.size(10.dp).clip(CircleShape).background(tfRed),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "Запис… натисни ⏹ щоб надіслати",
                        color = tfText,
                        fontSize = 13.sp,
                    )
                }
                // The stop button calls the same onMic callback that starts recording, so onMic
                // acts as a toggle and stopping is what sends the clip.
                IconButton(onClick = onMic) { stopIcon() }
            } else {
                // Every container and indicator colour is transparent, including the disabled ones
                // used while muted, so the glass surface stays visible behind the field.
                TextField(
                    value = model.input,
                    onValueChange = model::onInputChange,
                    modifier = Modifier.weight(1f),
                    enabled = !muted,
                    placeholder = { Text(if (muted) "Мовчанка" else "Повідомлення…") },
                    trailingIcon = { inputTrailingIcon(model, muted) },
                    maxLines = 4,
                    shape = RoundedCornerShape(10.dp),
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = tfText,
                        unfocusedTextColor = tfText,
                        cursorColor = tfGold,
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        disabledContainerColor = Color.Transparent,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                        disabledIndicatorColor = Color.Transparent,
                    ),
                )
                // Attaching is blocked while muted and while a send is in flight.
                IconButton(
                    onClick = onPickImage,
                    enabled = !muted && !model.sending,
                ) { attachIcon(muted) }
                // Text entered → send, empty → mic
                if (model.input.text.isBlank()) {
                    // Whitespace-only input counts as blank, so it shows the mic rather than a
                    // send button.
                    IconButton(onClick = onMic, enabled = !muted) { micIcon(muted) }
                } else {
                    // The haptic handle is read here in composable scope because a
                    // CompositionLocal cannot be read inside the non-composable onClick lambda, so
                    // the lambda captures it.
                    val haptic = LocalHapticFeedback.current
                    IconButton(
                        onClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            model.send()
                        },
                        enabled = !model.sending && !muted,
                    ) { sendIcon(model) }
                }
            }
        }
    }
}
