package vip.zadrot.chat.ui

import vip.zadrot.chat.data.ChatMessage

/**
 * Bound to one message; each call asks vm to delete it.
 */
internal class DeleteMessageAction(
    private val vm: ChatViewModel,
    private val m: ChatMessage,
) : () -> Unit {
    override fun invoke() {
        vm.delete(m)
    }
}
