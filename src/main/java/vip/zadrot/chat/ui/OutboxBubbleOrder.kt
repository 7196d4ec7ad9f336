/*
 * Negative ids count as Long.MAX_VALUE, so they trail the rest, which keep ascending id order: ids
 * 7, -2, 4 give 4, 7, -2.
 */
package vip.zadrot.chat.ui

import kotlin.comparisons.compareValues

import vip.zadrot.chat.data.ChatMessage

internal class OutboxBubbleOrder : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int {
        val ak = if (a.id < 0L) Long.MAX_VALUE else a.id
        val bk = if (b.id < 0L) Long.MAX_VALUE else b.id
        return compareValues(ak, bk)
    }
}
