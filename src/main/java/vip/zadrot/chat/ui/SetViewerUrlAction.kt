package vip.zadrot.chat.ui

import androidx.compose.runtime.MutableState

/**
 * Writes the given URL into viewerUrl; the argument is never null.
 */
internal class SetViewerUrlAction(
    private val viewerUrl: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        viewerUrl.value = it
    }
}
