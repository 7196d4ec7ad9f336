/*
 * Adapts an index-only key lookup to a key function that takes both the index and the message.
 */
package vip.zadrot.chat.ui

import vip.zadrot.chat.data.DmMessage

class DmMessageKey(
    private val key: (Int, DmMessage) -> Any,
    private val items: List<DmMessage>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val message = items[index]
        return key(index, message)
    }
}
