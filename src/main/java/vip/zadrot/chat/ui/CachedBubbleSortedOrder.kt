/*
 * Plain ascending id order, so negative ids come first: -1, 3, 5, unlike CachedBubbleOrder.
 */
package vip.zadrot.chat.ui

import kotlin.comparisons.compareValues

import vip.zadrot.chat.data.ChatMessage

// Сортировка кэша по возрастанию id.
internal class CachedBubbleSortedOrder : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int = compareValues(a.id, b.id)
}
