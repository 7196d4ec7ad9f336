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
    linkDialogDelegate: MutableState<Boolean>,
    encDialogDelegate: MutableState<Boolean>,
) {
    // The background sits before horizontalScroll, so the panel colour fills the full width and
    // stays put. The padding comes after, so it scrolls along with the buttons.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(tfPanel)
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 4.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // selectedText is read when the button is clicked, so the copy gets the current selection
        // rather than the one from composition time.
        val onCopy: () -> Unit = {
            clipboard.setText(AnnotatedString(selectedText()))
        }
        FmtBtn("Копі", onCopy)
        // The selection is copied before onInsert("") runs, so the clipboard gets the text as it
        // was before the insert.
        val onInsert1: () -> Unit = {
            clipboard.setText(AnnotatedString(selectedText()))
            onInsert("")
        }
        FmtBtn("Вирі", onInsert1)
        // getText() returns null when the clipboard holds no text, and then nothing is inserted.
        val onPaste: () -> Unit = {
            clipboard.getText()?.let { onInsert(it.text) }
        }
        FmtBtn("Встав", onPaste)

        // Format names are passed as plain strings, so the onFormat handler must recognise these
        // exact values.
        val onBold: () -> Unit =
            ({ onFormat("bold") })
        FmtBtn("\uD835\uDC01", onBold)
        val onItalic: () -> Unit =
            ({ onFormat("italic") })
        FmtBtn("\uD835\uDC70", onItalic)
        val onUnderline: () -> Unit =
            ({ onFormat("underline") })
        FmtBtn("U̲", onUnderline)
        val onStrike: () -> Unit =
            ({ onFormat("strike") })
        FmtBtn("S̶", onStrike)
        val onMono: () -> Unit =
            ({ onFormat("mono") })
        FmtBtn("‹/›", onMono)
        val onSpoiler: () -> Unit =
            ({ onFormat("spoiler") })
        FmtBtn("\uD83D\uDC41", onSpoiler)

        // These buttons only set the shared state to true. Closing the dialog is left to whoever
        // holds the state.
        val onLink: () -> Unit =
            ({ linkDialogDelegate.value = true })
        FmtBtn("\uD83D\uDD17", onLink)
        val onLock: () -> Unit =
            ({ encDialogDelegate.value = true })
        FmtBtn("\uD83D\uDD12", onLock)
    }
}
