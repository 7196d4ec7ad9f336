/*
 * Builds the body of an encryption dialog as a composable lambda object, with a title, a hint, an
 * optional text field, a password field, an error line and cancel/encrypt buttons. All state lives
 * in MutableState holders passed in by the caller, so typed text, errors and the busy flag are
 * shared with whoever owns the dialog and drive its recomposition. Editing either field clears the
 * error. Tapping encrypt goes through encryptClickHandler, which validates the input and then
 * starts encryptAndConfirm on the given scope.
 */
package vip.zadrot.chat.ui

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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import vip.zadrot.chat.ui.theme.tfBg
import vip.zadrot.chat.ui.theme.tfGold
import vip.zadrot.chat.ui.theme.tfMuted

private class EncryptDialogContent(
    private val hasSelection: Boolean,
    private val secret: MutableState<String>,
    private val error: MutableState<String?>,
    private val pw: MutableState<String>,
    private val onDismiss: () -> Unit,
    private val initialSecret: String,
    private val scope: CoroutineScope,
    private val onConfirm: (String) -> Unit,
    private val busy: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(Modifier.padding(20.dp)) {
            Text(
                "\uD83D\uDD12 Зашифрувати",
                color = tfGold,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.size(4.dp))
            Text(
                "Прочитає лише той, хто введе цей пароль.",
                color = tfMuted,
                fontSize = 12.sp,
            )
            Spacer(Modifier.size(10.dp))
            // With a selection this field is hidden and initialSecret is used instead, so secret
            // is never read in that case.
            if (!hasSelection) {
                OutlinedTextField(
                    value = secret.value,
                    onValueChange = {
                        secret.value = it
                        error.value = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Текст") },
                    singleLine = true,
                )
                Spacer(Modifier.size(6.dp))
            }
            OutlinedTextField(
                value = pw.value,
                onValueChange = {
                    pw.value = it
                    error.value = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Пароль") },
                singleLine = true,
            )
            // The message shows only while error is non-null; any edit in the fields above sets it
            // back to null, which hides it on the next recomposition.
            error.value?.let { e ->
                Spacer(Modifier.size(6.dp))
                Text(e, color = Color(0xFFBD3B3B), fontSize = 12.sp)
            }
            Spacer(Modifier.size(12.dp))
            Row(Modifier.fillMaxWidth()) {
                OutlinedButton(onClick = onDismiss, Modifier.weight(1f)) { Text("Скасувати") }
                Spacer(Modifier.size(8.dp))
                // A new handler lambda is built on each recomposition, but it reads the states'
                // values only when clicked, so it sees the current text and password.
                Button(
                    onClick = encryptClickHandler(hasSelection, initialSecret, scope, secret, error, pw, busy, onConfirm),
                    enabled = !busy.value,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = tfGold, contentColor = tfBg),
                ) { EncryptButtonContent(busy) }
            }
        }
    }

    companion object {
        // Validates the input, then encrypts in the background unless a run is already in progress.
        private fun encryptClickHandler(
            hasSelection: Boolean,
            initialSecret: String,
            scope: CoroutineScope,
            secret: MutableState<String>,
            error: MutableState<String?>,
            pw: MutableState<String>,
            busy: MutableState<Boolean>,
            onConfirm: (String) -> Unit,
        ): () -> Unit = {
            val text = if (!hasSelection) secret.value.trim() else initialSecret
            when {
                // Only typed text is trimmed: typed "  " becomes "" and fails here, while an
                // all-whitespace initialSecret passes.
                text.isEmpty() -> error.value = "Введи текст"
                // isBlank only validates; the pw state itself is handed on, so " a " is accepted
                // with its spaces.
                pw.value.isBlank() -> error.value = "Введи пароль"
                // busy is set before launching, so a second tap that arrives before recomposition
                // disables the button matches no branch and does nothing.
                !busy.value -> {
                    busy.value = true
                    error.value = null
                    // The coroutine receives the state holders themselves, so it can update busy
                    // and error; only text is a fixed snapshot.
                    scope.launch {
                        encryptAndConfirm(text, pw, busy, error, onConfirm)
                    }
                }
            }
        }
    }
}
