package vip.zadrot.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * The DM thread's "older messages" row at the top of the list; [LoadOlderItem] draws it and calls
 * the social model's older-page loader.
 */
@Composable
internal fun LazyItemScope.OlderMessagesIndicator(social: SocialViewModel) {
    LoadOlderItem(social).invoke(this)
}
