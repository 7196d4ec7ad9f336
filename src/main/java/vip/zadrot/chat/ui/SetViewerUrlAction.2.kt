package vip.zadrot.chat.ui

import androidx.compose.runtime.MutableState

/**
 * Writing to shared state lets every reader of viewerUrl recompose with the new URL.
 */
private class SetViewerUrlAction(
    private val viewerUrl: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        viewerUrl.value = it
    }
}
