package vip.zadrot.chat

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import vip.zadrot.chat.ui.ChatViewModel

/** The chat's ViewModel, to check state the screen does not show (pending or confirmed). */
internal fun chatVm(d: AppDriver): ChatViewModel {
    lateinit var vm: ChatViewModel
    d.scenario.onActivity { vm = ViewModelProvider(it)[ChatViewModel::class.java] }
    return vm
}

/** The public chat as the server holds it now, oldest first (read as another user). */
internal fun serverMessages(stub: Stub): List<JSONObject> {
    val arr = stub.call(stub.login("admin"), "get_messages").getJSONArray("messages")
    return (0 until arr.length()).map { arr.getJSONObject(it) }
}

internal fun serverMessage(stub: Stub, text: String) = serverMessages(stub).firstOrNull { it.getString("message") == text }

/** Jobs 5-10: live feed and its cache, older history, send, reply, reactions, delete. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatFeedTest {
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()

    /** The bubble that shows [text]: its long-press opens the message's actions. */
    private fun AppDriver.bubble(text: String): SemanticsNode {
        waitFor(text)
        return nodes().map { it.second }
            .lastOrNull { SemanticsActions.OnLongClick in it.config && it.texts().any { t -> t.contains(text) } }
            ?: fail("no bubble \"$text\"; on screen:\n${allText()}") as Nothing
    }

    private fun AppDriver.longPress(text: String): AppDriver {
        bubble(text).config[SemanticsActions.OnLongClick].action!!.invoke()
        idle()
        return this
    }

    /** The reaction pill [emoji] under the message [text]; its second text is the count. */
    private fun AppDriver.pill(text: String, emoji: String) = bubble(text).children.first { emoji in it.texts() }

    private fun AppDriver.count(text: String, emoji: String) = pill(text, emoji).texts().getOrElse(1) { "0" }

    @Test
    fun liveFeedIsPolledCachedAndShownOfflineOnNextStart() = withApp { stub, d ->
        d.signedIn(stub, "tester").waitFor("Привіт усім 👋")
        val medic = stub.login("medic_main")
        stub.call(medic, "send_message", "message" to "хто на пейлоад?")
        stub.call(medic, "send_message", "message" to "я вже йду")
        d.waitFor("хто на пейлоад?").waitFor("я вже йду")
        d.waitUntil(what = "feed cached") { runBlocking { d.app.db.chatMessages().getAll().size } == 5 }

        stub.close()   // the server is gone: the next start shows the cache
        d.restart().waitFor("я вже йду")
        assertTrue(d.has("хто на пейлоад?") && d.has("Ласкаво просимо до чату!"))
        d.waitUntil(what = "offline state") { !chatVm(d).connected }
    }

    @Test
    fun olderHistoryLoadsOnTap() = withApp { stub, d ->
        val admin = stub.login("admin")
        repeat(50) { stub.call(admin, "send_message", "message" to "новина ${it + 1}") }
        d.signedIn(stub, "tester").waitFor("новина 50")
        // The first window holds the newest 50 messages; the seed's are older.
        assertFalse(chatVm(d).messages.any { it.message == "Ласкаво просимо до чату!" })
        // A page that fails offline keeps the button, and the next tap asks again.
        System.setProperty("chat.base", "http://127.0.0.1:1/")
        scrollToTop(d)
        d.tap("↑ Старіші повідомлення")
        d.waitUntil(what = "failed page") { !chatVm(d).loadingOlder }
        System.setProperty("chat.base", stub.base)
        scrollToTop(d)
        d.tap("↑ Старіші повідомлення")
        d.waitUntil(what = "older page") { chatVm(d).messages.size == 53 }
        scrollToTop(d)
        d.waitFor("Ласкаво просимо до чату!")
        assertFalse(d.has("Старіші повідомлення"))   // that was all the history
    }

    private fun scrollToTop(d: AppDriver) {
        d.nodes().map { it.second }.first { SemanticsActions.ScrollToIndex in it.config }
            .config[SemanticsActions.ScrollToIndex].action!!.invoke(0)
        d.idle(500)
    }

    @Test
    fun sendTextIsConfirmedAndBlankIsNot() = withApp { stub, d ->
        d.signedIn(stub, "tester").waitFor("Привіт усім 👋")
        d.type("   ")
        // Blank input offers the microphone, not sending.
        assertNull(d.findOrNull("Надіслати", exact = true))
        assertTrue(d.has("Записати голосове"))

        d.type("всім ку").tap("Надіслати", exact = true).waitFor("всім ку")
        d.waitUntil(what = "confirmed") { chatVm(d).messages.any { it.message == "всім ку" && !it.pending && it.id > 0 } }
        val onServer = serverMessages(stub)
        assertEquals(4, onServer.size)   // the blank input sent nothing
        assertEquals("tester" to "всім ку", onServer.last().let { it.getString("username") to it.getString("message") })
        assertEquals("", chatVm(d).input.text)
    }

    @Test
    fun replySendsReplyToId() = withApp { stub, d ->
        d.signedIn(stub, "tester").waitFor("Привіт усім 👋")
        d.longPress("Привіт усім 👋").waitFor("Відповісти")
        assertFalse(d.has("Видалити"))   // someone else's message: not for tester to delete
        d.tap("Відповісти").waitFor("Відповідь medic_main")
        d.type("і тобі привіт").tap("Надіслати", exact = true)
        d.waitUntil(what = "reply bar closed") { !d.has("Відповідь medic_main") }
        d.waitUntil(what = "reply on server") { serverMessage(stub, "і тобі привіт") != null }
        val target = serverMessage(stub, "Привіт усім 👋")!!.getLong("id")
        assertEquals(target, serverMessage(stub, "і тобі привіт")!!.getLong("reply_to_id"))
        d.waitFor("medic_main: Привіт усім 👋")   // the reply's quote in its bubble

        // A sticker sent as a reply closes the bar too, so the next message is no reply.
        d.longPress("Ласкаво просимо до чату!").tap("Відповісти").waitFor("Відповідь admin")
        d.tap("Стікер", exact = true).tap("Фейспалм", exact = true)
        d.waitUntil(what = "sticker reply's bar closed") { !d.has("Відповідь admin") }
        assertEquals(serverMessage(stub, "Ласкаво просимо до чату!")!!.getLong("id"), serverMessages(stub).last().getLong("reply_to_id"))
    }

    @Test
    fun reactionsShowServerCounts() = withApp { stub, d ->
        val msg = "Привіт усім 👋"
        val id = serverMessage(stub, msg)!!.getString("id")
        stub.call(stub.login("admin"), "react_message", "message_id" to id, "reaction_type" to "like")
        d.signedIn(stub, "tester").waitFor(msg)
        assertEquals("1", d.count(msg, "👍"))

        d.pill(msg, "👍").config[SemanticsActions.OnClick].action!!.invoke()
        d.waitUntil(what = "2 likes") { d.count(msg, "👍") == "2" }
        assertEquals(2, serverMessage(stub, msg)!!.getInt("likes_count"))
        // A dislike replaces tester's like.
        d.pill(msg, "👎").config[SemanticsActions.OnClick].action!!.invoke()
        d.waitUntil(what = "like swapped") { d.count(msg, "👍") == "1" && d.count(msg, "👎") == "1" }
        assertEquals(1, serverMessage(stub, msg)!!.getInt("dislikes_count"))
    }

    @Test
    fun deleteOwnAndAsAdminAnyones() = withApp { stub, d ->
        stub.call(stub.login("tester"), "send_message", "message" to "помилився")
        d.signedIn(stub, "tester").waitFor("помилився")
        d.longPress("помилився").tap("Видалити")
        d.waitUntil(what = "own message gone") { !d.has("помилився") }
        assertNull(serverMessage(stub, "помилився"))

        d.app.session.seedFromWebView(stub.login("admin"))
        d.restart().longPress("Привіт усім 👋").tap("Видалити")
        d.waitUntil(what = "medic's message gone") { !d.has("Привіт усім 👋") }
        assertNull(serverMessage(stub, "Привіт усім 👋"))
    }
}
