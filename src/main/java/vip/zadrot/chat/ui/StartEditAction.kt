/*
 * Wraps one message as a no-argument callback that passes it to startDmEdit.
 */
package vip.zadrot.chat.ui

import vip.zadrot.chat.data.DmMessage

private class StartEditAction(
    private val social: SocialViewModel,
    private val m: DmMessage,
) : () -> Unit {
    override fun invoke() {
        social.startDmEdit(m)
    }
}
