package vip.zadrot.chat.ui

import vip.zadrot.chat.data.DmMessage

/** Orders messages by id, with pending (negative) ids after all others. */
internal object DmOutboxOrder : Comparator<DmMessage> {
    override fun compare(a: DmMessage, b: DmMessage): Int {
        // Every negative id maps to Long.MAX_VALUE, so pending messages all compare equal to one
        // another.
        val pa = if (a.id < 0) Long.MAX_VALUE else a.id
        val pb = if (b.id < 0) Long.MAX_VALUE else b.id
        return compareValues(pa, pb)
    }
}
