/*
 * Sorts messages by ascending id but treats negative ids as Long.MAX_VALUE, so they go last: ids
 * 5, -1, 3 become 3, 5, -1.
 */
package vip.zadrot.chat.ui

import kotlin.comparisons.compareValues

import vip.zadrot.chat.data.ChatMessage

internal class CachedBubbleOrder : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int {
        val ak = if (a.id < 0L) Long.MAX_VALUE else a.id
        val bk = if (b.id < 0L) Long.MAX_VALUE else b.id
        return compareValues(ak, bk)
    }
}
