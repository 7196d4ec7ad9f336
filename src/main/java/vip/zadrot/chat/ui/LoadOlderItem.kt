/*
 * Draws a full-width clickable row for a lazy list that calls loadOlderDm on the view model. While
 * dmLoadingOlder is true, the row shows a gold spinner and ignores clicks; otherwise it shows a
 * gold text label.
 */
package vip.zadrot.chat.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.zadrot.chat.ui.theme.tfGold

internal class LoadOlderItem(
    private val social: SocialViewModel,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = !social.dmLoadingOlder) { social.loadOlderDm() }
                .padding(12.dp),
            contentAlignment = Alignment.Center
        ) {
            // The same flag sets both the click guard and the content, so the spinner shows
            // exactly when clicks are off.
            if (social.dmLoadingOlder) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp), color = tfGold)
            } else {
                Text("\u2b06 Старіші повідомлення", color = tfGold, fontSize = 13.sp)
            }
        }
    }
}
