package vip.zadrot.chat.ui

import vip.zadrot.chat.data.ChatMessage

/**
 * Bound to one message, so the reply callback takes no arguments.
 */
internal class SetReplyAction(
    private val vm: ChatViewModel,
    private val m: ChatMessage,
) : () -> Unit {
    override fun invoke() {
        vm.setReply(m)
    }
}
