package vip.zadrot.chat.ui

import vip.zadrot.chat.data.ChatMessage
import vip.zadrot.chat.data.DmMessage

/**
 * Bound to one message; each call asks vm to delete it. The DM constructor binds one DM the same
 * way, through social.
 */
internal class DeleteMessageAction private constructor(
    private val delete: () -> Unit,
) : () -> Unit {
    constructor(vm: ChatViewModel, m: ChatMessage) : this({ vm.delete(m) })
    constructor(social: SocialViewModel, m: DmMessage) : this({ social.dmDelete(m) })

    override fun invoke() {
        delete()
    }
}
