/*
 * Item content for a lazy list that draws a section header showing how many search results the
 * view model holds.
 */
package vip.zadrot.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class SearchResultsHeader(
    private val social: SocialViewModel,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SectionHeader("🔍 Результати (${social.searchResults.size})")
    }
}
