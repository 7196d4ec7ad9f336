/*
 * Registers a push token, ignoring all failures; a null token makes the !! throw, so nothing is
 * registered.
 */
package vip.zadrot.chat.ui

import vip.zadrot.chat.data.ChatApi

suspend fun sendPushToken(token: String?) {
    runCatching { ChatApi.registerPushToken(token!!) }
}
