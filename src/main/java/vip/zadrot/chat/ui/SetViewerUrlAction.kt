package vip.zadrot.chat.ui

import androidx.compose.runtime.MutableState

/**
 * Writes the given URL into viewerUrl; the argument is never null. Writing to shared state lets
 * every reader of viewerUrl recompose with the new URL.
 */
internal class SetViewerUrlAction(
    private val viewerUrl: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(url: String) {
        viewerUrl.value = url
    }
}
