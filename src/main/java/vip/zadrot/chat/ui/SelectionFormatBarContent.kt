/*
 * Draws a horizontally scrollable row of eleven buttons for a text selection: three move text
 * through the clipboard, six pass a format key to onFormat, and two set showLinkState or
 * showEncryptState to true. The row keeps no state of its own. The selection is read through
 * selectedText only when a button is clicked, and changes go back through onInsert.
 */
package vip.zadrot.chat.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import vip.zadrot.chat.ui.theme.tfPanel

@Composable
internal fun AnimatedVisibilityScope.SelectionFormatBarContent(
    clipboard: ClipboardManager,
    selectedText: () -> String,
    onInsert: (String) -> Unit,
    onFormat: (String) -> Unit,
    showLinkState: MutableState<Boolean>,
    showEncryptState: MutableState<Boolean>,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(tfPanel)
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 4.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FmtBtn("Копі") {
            clipboard.setText(AnnotatedString(selectedText()))
        }
        FmtBtn("Вирі") {
            // The text is read through selectedText() before onInsert("") replaces the selection
            // with nothing.
            clipboard.setText(AnnotatedString(selectedText()))
            onInsert("")
        }
        FmtBtn("Встав") {
            // A null clipboard leaves the text unchanged.
            clipboard.getText()?.let { onInsert(it.text) }
        }

        // These keys are passed to onFormat as plain strings, so the caller must match them
        // exactly.
        FmtBtn("\uD835\uDC01") { onFormat("bold") }
        FmtBtn("\uD835\uDC70") { onFormat("italic") }
        FmtBtn("U̲") { onFormat("underline") }
        FmtBtn("S̶") { onFormat("strike") }
        FmtBtn("‹/›") { onFormat("mono") }
        FmtBtn("\uD83D\uDC41") { onFormat("spoiler") }

        // These two buttons only set the flags to true. The caller has to set them back to false.
        FmtBtn("\uD83D\uDD17") { showLinkState.value = true }
        FmtBtn("\uD83D\uDD12") { showEncryptState.value = true }
    }
}
