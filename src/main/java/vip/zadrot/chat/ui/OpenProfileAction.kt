/*
 * Calls onOpenProfile with the username of the message bound at construction, m.username.
 */
package vip.zadrot.chat.ui

import vip.zadrot.chat.data.ChatMessage

internal class OpenProfileAction(
    private val onOpenProfile: (String) -> Unit,
    private val m: ChatMessage,
) : (String) -> Unit {
    override fun invoke(username: String) {
        onOpenProfile(m.username)
    }
}
