/*
 * Effect result that stops DM polling in the view model when its effect is disposed.
 */
package vip.zadrot.chat.ui

import androidx.compose.runtime.DisposableEffectResult

class StopDmPollingOnDispose(
    private val social: SocialViewModel
) : DisposableEffectResult {
    override fun dispose() {
        social.stopDmPolling()
    }
}
