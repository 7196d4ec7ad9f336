package vip.zadrot.chat.ui

import vip.zadrot.chat.data.DmMessage

/**
 * Binds one message to a no-argument callback that deletes it.
 */
private class DeleteMessageAction(
    private val social: SocialViewModel,
    private val m: DmMessage,
) : () -> Unit {
    override fun invoke() {
        social.dmDelete(m)
    }
}
