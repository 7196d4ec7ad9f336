package vip.zadrot.chat.ui

import vip.zadrot.chat.data.ChatMessage
import vip.zadrot.chat.data.DmMessage

/**
 * Bound to one message, so the reply callback takes no arguments. The DM constructor marks one DM
 * for reply the same way, through social.
 */
internal class SetReplyAction private constructor(
    private val setReply: () -> Unit,
) : () -> Unit {
    constructor(vm: ChatViewModel, m: ChatMessage) : this({ vm.setReply(m) })
    constructor(social: SocialViewModel, m: DmMessage) : this({ social.setDmReply(m) })

    override fun invoke() {
        setReply()
    }
}
