package vip.zadrot.chat.ui

import vip.zadrot.chat.data.DmMessage

/** Orders by id; negative ids sort last. */
class DmMessageIdComparator : Comparator<DmMessage> {
    override fun compare(a: DmMessage, b: DmMessage): Int {
        // negative ids count as Long.MAX_VALUE, so ids 5, -1, 3 sort 3, 5, -1
        val ka = if (a.id < 0) Long.MAX_VALUE else a.id
        val kb = if (b.id < 0) Long.MAX_VALUE else b.id
        return compareValues(ka, kb)
    }
}
