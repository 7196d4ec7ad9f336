package vip.zadrot.chat.ui

import vip.zadrot.chat.data.DmMessage

/** Orders messages by id, ascending. */
internal object DmIdOrder : Comparator<DmMessage> {
    /**
     * Negative pending ids sort first here, unlike in DmOutboxOrder.
     */
    override fun compare(a: DmMessage, b: DmMessage): Int = compareValues(a.id, b.id)
}
