package vip.zadrot.chat.ui

import vip.zadrot.chat.data.DmMessage

/**
 * Binds one message to a no-argument callback that marks it for reply.
 */
private class SetReplyAction(
    private val social: SocialViewModel,
    private val m: DmMessage,
) : () -> Unit {
    override fun invoke() {
        social.setDmReply(m)
    }
}
