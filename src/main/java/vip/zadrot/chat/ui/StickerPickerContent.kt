/*
 * Gives StickerButton the view model's stickers and disables it while dmSending is true. Its third
 * argument reloads stickers and then calls dmTypingSticker, and a picked id goes to dmSendSticker.
 */
package vip.zadrot.chat.ui

import androidx.compose.runtime.Composable

internal class StickerPickerContent(
    private val social: SocialViewModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        StickerButton(
            social.stickers,
            !social.dmSending,
            {
                social.loadStickers()
                social.dmTypingSticker()
            },
        ) { id -> social.dmSendSticker(id) }
    }
}
