/*
 * Shows the body of a dialog for editing one profile's badge: three single-line fields for emoji,
 * text and colour, then a remove button and a save button. Each field reads and writes a
 * MutableState passed in by the caller, so the values live outside this class. Both buttons report
 * through the one onConfirm callback with the arguments in the order emoji, text, colour.
 */
package vip.zadrot.chat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.zadrot.chat.data.Profile
import vip.zadrot.chat.ui.theme.tfGold

/**
 * Keeps only references to the given states and callback. Whoever creates the states can preset
 * them before showing the dialog and read them afterwards.
 */
class BadgeDialogContent(
    private val profile: Profile,
    private val emojiState: MutableState<String>,
    private val textState: MutableState<String>,
    private val colorState: MutableState<String>,
    private val onConfirm: (String, String, String) -> Unit,
) {
    /**
     * As an operator, an instance is called like a composable function, such as content(), and it
     * must be called from inside a composition.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Бейдж для " + profile.username,
                color = tfGold,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.size(10.dp))
            // Every keystroke is stored untrimmed, so "  VIP " stays as typed in the field.
            // Trimming happens only when Save is pressed.
            OutlinedTextField(
                value = emojiState.value,
                onValueChange = { newValue -> emojiState.value = newValue },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Эмодзи") },
            )
            Spacer(modifier = Modifier.size(6.dp))
            OutlinedTextField(
                value = textState.value,
                onValueChange = { newValue -> textState.value = newValue },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Текст") },
            )
            Spacer(modifier = Modifier.size(6.dp))
            // The colour is free text and is not checked here, so any string reaches onConfirm
            // after trimming.
            OutlinedTextField(
                value = colorState.value,
                onValueChange = { newValue -> colorState.value = newValue },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Цвет") },
            )
            Spacer(modifier = Modifier.size(12.dp))
            // Both buttons have weight 1f, so they split the row width equally after the 8dp gap.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Removing sends three empty strings, without reading the states. Saving with
                // every field blank or only spaces also trims to three empty strings, so onConfirm
                // gets the same call in both cases.
                OutlinedButton(
                    onClick = { onConfirm("", "", "") },
                    modifier = Modifier.weight(1f),
                    content = {
                        Text(
                            text = "Убрать",
                            fontSize = 12.sp,
                        )
                    },
                )
                // The states are read when the button is clicked, so the callback gets the latest
                // typed values, each trimmed.
                Button(
                    onClick = { onConfirm(emojiState.value.trim(), textState.value.trim(), colorState.value.trim()) },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = tfGold,
                        contentColor = Color(0xFF2A2118),
                    ),
                    content = {
                        Text(
                            text = "Сохранить",
                            fontSize = 12.sp,
                        )
                    },
                )
            }
        }
    }
}
