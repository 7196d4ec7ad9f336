package vip.zadrot.chat.ui

import java.util.Comparator

import vip.zadrot.chat.data.ChatMessage

// Orders by id; messages with negative (not yet assigned) ids go last.
class MessageIdOrder : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int {
        // Negative ids map to Long.MAX_VALUE, so they tie with each other and with an actual
        // MAX_VALUE id.
        val ak = if (a.id < 0L) Long.MAX_VALUE else a.id
        val bk = if (b.id < 0L) Long.MAX_VALUE else b.id
        return compareValues(ak, bk)
    }
}
