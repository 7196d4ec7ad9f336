package vip.zadrot.chat.ui

import vip.zadrot.chat.data.ChatMessage

/**
 * The message is fixed at construction; only the reaction varies per call.
 */
internal class ReactToMessageAction(
    private val vm: ChatViewModel,
    private val m: ChatMessage,
) : (String) -> Unit {
    override fun invoke(reaction: String) {
        vm.react(m, reaction)
    }
}
