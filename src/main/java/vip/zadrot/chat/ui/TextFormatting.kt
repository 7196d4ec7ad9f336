/*
 * Wraps the selection in a markup marker, or replaces it with inserted text or a bracketed link,
 * then sets the caret or selection for the next keystroke. applyLink builds its text and passes it
 * through insertText, so both share the 500-character limit.
 */
package vip.zadrot.chat.ui

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Markup edits on a composer's value, shared by the chat and the DM composers. Each returns the
 * new value, or the given one unchanged when the edit is refused.
 */
object TextFormatting {

    /**
     * Only these six type keys map to a marker; any other type returns cur as is.
     */
    fun applyFormat(cur: TextFieldValue, type: String): TextFieldValue {
        val marker = when (type) {
            "bold" -> "**";    "italic" -> "*";   "underline" -> "__"
            "strike" -> "~~";  "mono" -> "`";     "spoiler" -> "||"
            else -> return cur
        }
        val text = cur.text
        val selStart = cur.selection.min
        val selEnd = cur.selection.max
        val selected = text.substring(selStart, selEnd)
        val newText = text.substring(0, selStart) + marker + selected + marker + text.substring(selEnd)
        if (newText.length > 500) return cur
        // The selection moves inside the markers: selecting "hi" at 0..2 with "**" gives "**hi**"
        // selected at 2..4.
        val newSel = selStart + marker.length
        return cur.copy(text = newText, selection = TextRange(newSel, newSel + selected.length))
    }

    fun insertText(cur: TextFieldValue, insert: String): TextFieldValue {
        val text = cur.text
        val start = cur.selection.min
        val end = cur.selection.max
        val newText = text.substring(0, start) + insert + text.substring(end)
        if (newText.length > 500) return cur
        // The caret lands right after the inserted text.
        val newSel = start + insert.length
        return cur.copy(text = newText, selection = TextRange(newSel, newSel))
    }

    fun selectedText(cur: TextFieldValue): String =
        cur.text.substring(cur.selection.min, cur.selection.max)

    fun applyLink(cur: TextFieldValue, url: String): TextFieldValue {
        val sel = selectedText(cur)
        // With nothing selected the URL also serves as the label, giving "[u](u)".
        return insertText(cur, "[${sel.ifEmpty { url }}]($url)")
    }
}
