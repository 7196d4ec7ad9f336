/*
 * Shows a row of formatting buttons above the message input while it is focused and has text
 * selected. The bar also owns two dialogs: one asks for a link URL and the other encrypts text
 * with a password. The parent supplies the selection as a lambda and receives results through
 * callbacks: a confirmed URL goes to onLink and the encrypted text to onInsert. The dialogs'
 * visibility flags live here and are handed to the button row as state holders. The dialogs are
 * drawn outside the animated bar, so they do not depend on its visibility.
 */
package vip.zadrot.chat.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch
import vip.zadrot.chat.ui.theme.tfError
import vip.zadrot.chat.ui.theme.tfGold
import vip.zadrot.chat.ui.theme.tfMuted
import vip.zadrot.chat.ui.theme.tfPanel
import vip.zadrot.chat.ui.theme.formatFieldColors

/** Панель форматирования — всплывает над полем ввода, когда выделен текст.
 *  Кнопки оборачивают выделение (или ставят маркеры). Для ссылки спрашивает URL. */
@Composable
fun SelectionFormatBar(
    hasSelection: Boolean,
    focused: Boolean,
    selectedText: () -> String,
    onFormat: (String) -> Unit,        // bold italic underline strike mono spoiler
    onLink: (String) -> Unit,
    onInsert: (String) -> Unit,
) {
    // Each flag is kept both as a MutableState object, which is handed to the row below so it can
    // be written there, and as a delegated var for reading and closing here.
    val showLinkState = remember { mutableStateOf(false) }
    var showLink by showLinkState
    val showEncryptState = remember { mutableStateOf(false) }
    var showEncrypt by showEncryptState
    // The clipboard is read here from the composition local and passed down to the row.
    val clipboard = LocalClipboardManager.current
    // The bar shows only while the field is focused and has a selection, so losing focus hides it
    // even if a selection remains. Its buttons send the format names TextFormatting knows.
    AnimatedVisibility(visible = focused && hasSelection) {
        SelectionFormatBarContent(clipboard, selectedText, onInsert, onFormat, showLinkState, showEncryptState)
    }
    // Confirming forwards the URL and closes the dialog. Dismissing only closes it, so onLink
    // never sees a cancelled dialog.
    if (showLink) LinkDialog(onDismiss = { showLink = false }) { url -> onLink(url); showLink = false }
    // selectedText() is called on every recomposition while the dialog is open, so initialSecret
    // follows the current selection. An empty selection makes the dialog ask for the text itself.
    if (showEncrypt) EncryptDialog(
        initialSecret = selectedText(),
        onDismiss = { showEncrypt = false }
    ) { cipher -> onInsert(cipher); showEncrypt = false }
}

/**
 * Shared button style for the bar: a gold 16sp label with narrow horizontal padding.
 */
@Composable
internal fun FmtBtn(
    label: String,
    onClick: () -> Unit,
) {
    TextButton(
        onClick = onClick,
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp),
    ) { Text(label, fontSize = 16.sp, color = tfGold) }
}

@Composable
private fun LinkDialog(onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // The URL starts prefilled. remember is scoped to this dialog, which leaves composition when
    // closed, so each opening starts from the prefill again.
    var url by remember { mutableStateOf("https://") }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(14.dp), color = tfPanel) {
            Column(Modifier.padding(16.dp).fillMaxWidth()) {
                Text("Вставить ссылку", fontSize = 15.sp, color = tfGold)
                OutlinedTextField(
                    value = url, onValueChange = { url = it },
                    singleLine = true, placeholder = { Text("https://…") },
                    modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                    colors = formatFieldColors(),
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss) { Text("Отмена") }
                    TextButton(onClick = { if (url.isNotBlank()) onConfirm(url.trim()) }) {
                        Text("Вставить", color = tfGold)
                    }
                }
            }
        }
    }
}

/** Шифрование текста паролем — результат вставляется в выделение. */
@Composable
private fun EncryptDialog(
    initialSecret: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Decides where the plaintext comes from: the selection if there is one, otherwise the secret
    // typed into the field below.
    val hasSelection = initialSecret.isNotEmpty()
    var secret by remember { mutableStateOf("") }
    var pw by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(14.dp), color = tfPanel) {
            Column(Modifier.padding(16.dp).fillMaxWidth()) {
                Text("🔒 Зашифровать сообщение", fontSize = 15.sp, color = tfGold)
                Text("Только получатель с паролем сможет прочесть.",
                    fontSize = 12.sp, color = tfMuted)
                if (!hasSelection) {
                    OutlinedTextField(
                        value = secret, onValueChange = { secret = it },
                        label = { Text("Секретное сообщение") },
                        minLines = 2, maxLines = 6,
                        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                        colors = formatFieldColors(),
                    )
                } else {
                Text("Выбранный текст появится в защищённом фрагменте.",
                    fontSize = 12.sp, color = tfMuted, modifier = Modifier.padding(top = 10.dp))
                }
                OutlinedTextField(
                    value = pw, onValueChange = { pw = it },
                    label = { Text("Пароль") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                    colors = formatFieldColors(),
                )
                // Validation and encryption errors appear under the password field. Starting a new
                // run clears the previous message.
                error?.let { Text(it, color = tfError, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp)) }
                Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss) { Text("Отмена") }
                    // The text is checked before the password, so only one message shows at a
                    // time. busy disables this button until encryption finishes, so a second tap
                    // cannot start another run. For example, a selection of "  hi  " gives the
                    // body "hi", while an all-space selection gives "" and the text error.
                    TextButton(enabled = !busy, onClick = {
                        val body = (if (hasSelection) initialSecret else secret).trim()
                        if (body.isEmpty()) { error = "Введите текст"; return@TextButton }
                        if (pw.isEmpty()) { error = "Задайте пароль"; return@TextButton }
                        busy = true; error = null
                        scope.launch {
                            // Any exception from encryptLocal becomes an inline error, with a
                            // generic message used when it has none. On success the result goes to
                            // onConfirm, which inserts it and closes the dialog.
                            runCatching { encryptLocal(body, pw) }
                                .onSuccess { onConfirm(it) }
                                .onFailure { error = it.message ?: "Ошибка шифрования" }
                            // busy is cleared after either outcome, so the user can retry after an
                            // error.
                            busy = false
                        }
                    }) { Text("Вставить", color = tfGold) }
                }
            }
        }
    }
}
