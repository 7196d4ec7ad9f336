/*
 * Renders the link dialog body as a column with a title, a single-line URL field and a row of
 * cancel and insert buttons. The text lives in the caller's urlState, so the caller can prefill or
 * reset it and reads the same value the field shows. Both actions leave closing the dialog to the
 * caller's callbacks.
 */
package vip.zadrot.chat.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.zadrot.chat.ui.theme.tfBg
import vip.zadrot.chat.ui.theme.tfGold

// Body of the link dialog; only a non-blank URL is confirmed, trimmed.
@Composable
internal fun LinkDialogContent(
    urlState: MutableState<String>,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    Column(modifier = Modifier.padding(20.dp)) {
        Text(
            "🔗 Посилання",
            color = tfGold,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.size(10.dp))
        // Each keystroke is written straight into urlState, and the field shows urlState.value, so
        // the field and the caller always hold the same text.
        OutlinedTextField(
            value = urlState.value,
            onValueChange = { urlState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("URL") },
            singleLine = true,
        )
        Spacer(Modifier.size(12.dp))
        Row(modifier = Modifier.fillMaxWidth()) {
            // Cancel passes onDismiss through unchanged and does not clear urlState.
            OutlinedButton(
                onClick = onDismiss,
                modifier = Modifier.weight(1f),
            ) { Text("Відмінити") }
            Spacer(Modifier.size(8.dp))
            // For example, input "   " is ignored and nothing is called, while " a.b " reaches
            // onConfirm as "a.b".
            Button(
                onClick = {
                    if (urlState.value.isNotBlank())
                        onConfirm(urlState.value.trim())
                },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(
                    containerColor = tfGold,
                    contentColor = tfBg,
                ),
            ) { Text("Вставити 🔗", fontWeight = FontWeight.SemiBold) }
        }
    }
}
