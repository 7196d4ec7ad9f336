/*
 * Content-type lookup for a lazy DM list that gives null for every index.
 */
package vip.zadrot.chat.ui

import vip.zadrot.chat.data.DmMessage

class DmMessageContentType(
    private val items: List<DmMessage>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing first means an out-of-range index throws instead of returning null.
        items[index]
        return null
    }
}
