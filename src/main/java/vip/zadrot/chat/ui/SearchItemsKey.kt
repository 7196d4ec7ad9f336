/*
 * Maps a lazy-list index to the key that the key function gives the user at that index.
 */
package vip.zadrot.chat.ui

import vip.zadrot.chat.data.SearchUser

internal class SearchItemsKey(
    private val key: (SearchUser) -> Any,
    private val items: List<SearchUser>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
