package vip.zadrot.chat.ui

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.platform.TextToolbarStatus

/** Не показывати системне меню копіювання. */
private class SelectionSuppressingTextToolbar(
    private val delegate: TextToolbar,
) : TextToolbar {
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
        // The menu is hidden whenever copy or cut is offered, meaning text is selected. A
        // paste-only menu still shows.
        val hide = onCopyRequested != null || onCutRequested != null
        if (hide) {
            // hide() is called rather than doing nothing, so a menu that is already showing also
            // closes.
            delegate.hide()
        } else {
            delegate.showMenu(rect, onCopyRequested, onPasteRequested, onCutRequested, onSelectAllRequested)
        }
    }
}
