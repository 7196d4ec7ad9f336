/*
 * Maps a lazy-list index to the content type that contentType gives the user at that index.
 */
package vip.zadrot.chat.ui

import vip.zadrot.chat.data.SearchUser

internal class SearchItemsContentType(
    private val contentType: (SearchUser) -> Any?,
    private val items: List<SearchUser>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
