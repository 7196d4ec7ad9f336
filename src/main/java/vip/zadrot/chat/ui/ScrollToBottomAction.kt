/*
 * Animates listState to bottomIndex, which is fixed at construction; invoke suspends until the
 * animation finishes or is cancelled.
 */
package vip.zadrot.chat.ui

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal class ScrollToBottomAction(
    private val listState: LazyListState,
    private val bottomIndex: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        listState.animateScrollToItem(bottomIndex)
    }
}
