/*
 * Renders a full-width row for a lazy list that asks vm to load older messages when tapped. It
 * reads vm.loadingOlder in two places, to turn clicks off and to choose between a spinner and a
 * label, so both change together while a load runs.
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

internal class OlderMessagesLoader(
    private val vm: ChatViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Clicks are off while loadingOlder is true, so taps during a load never call loadOlder()
        // again. Padding comes after clickable, so the tap area includes it.
        Box(
            modifier = Modifier.fillMaxWidth().clickable(
                    enabled = !vm.loadingOlder,
                    onClick = { vm.loadOlder() }
                ).padding(12.dp),
            contentAlignment = Alignment.Center
        ) {
            // A fixed 22dp spinner takes the label's place, and the row keeps its 12dp padding in
            // both states.
            if (vm.loadingOlder) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = tfGold
                )
            } else {
                Text(
                    text = "⬆ Старіші повідомлення",
                    color = tfGold,
                    fontSize = 13.sp
                )
            }
        }
    }
}
