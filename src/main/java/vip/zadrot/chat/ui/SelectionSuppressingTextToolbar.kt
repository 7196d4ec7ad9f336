/*
 * Wraps the platform text toolbar so that no menu appears when copy or cut is offered, which
 * happens over a selection. Every other request still goes to the wrapped toolbar.
 * SuppressSelectionToolbar installs the wrapper through LocalTextToolbar for everything inside
 * content.
 */
package vip.zadrot.chat.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.platform.TextToolbarStatus

/** Не показывати системне меню копіювання. */
private class SelectionSuppressingTextToolbar(
    private val delegate: TextToolbar,
) : TextToolbar {
    /**
     * Status is read from the wrapped toolbar, so a hidden menu reports as hidden.
     */
    override val status: TextToolbarStatus
        get() = delegate.status

    override fun hide() {
        delegate.hide()
    }

    override fun showMenu(
        rect: Rect,
        onCopyRequested: (() -> Unit)?,
        onPasteRequested: (() -> Unit)?,
        onCutRequested: (() -> Unit)?,
        onSelectAllRequested: (() -> Unit)?,
    ) {
        // For example, a paste-only request has both callbacks null, so its menu is shown. A
        // request over a selection passes a copy callback and is hidden.
        val hide = onCopyRequested != null || onCutRequested != null
        if (hide) {
            delegate.hide()
        } else {
            delegate.showMenu(rect, onCopyRequested, onPasteRequested, onCutRequested, onSelectAllRequested)
        }
    }
}

/** Text fields in [content] get no system copy menu over a selection: the format bar replaces it. */
@Composable
fun SuppressSelectionToolbar(content: @Composable () -> Unit) {
    val system = LocalTextToolbar.current
    // Keyed on system, so a new platform toolbar gets a fresh wrapper.
    val toolbar = remember(system) { SelectionSuppressingTextToolbar(system) }
    CompositionLocalProvider(LocalTextToolbar provides toolbar, content = content)
}
