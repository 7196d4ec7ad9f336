/*
 * Shows the encrypt button's inside from a shared busy flag; encryptAndConfirm sets that flag to
 * false after encrypting, which swaps the spinner back to the label.
 */
package vip.zadrot.chat.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vip.zadrot.chat.ui.theme.tfBg

/**
 * Content of the encrypt button: a progress indicator while busy, the label otherwise.
 */
@Composable
inline fun RowScope.EncryptButtonContent(busy: MutableState<Boolean>) {
    // Reading busy.value here makes Compose recompose this content whenever the flag changes.
    if (busy.value) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = tfBg)
    else Text("Зашифрувати")
}
