/*
 * Checks two ChatViewModel rules that depend on the server changing or failing. A cold start's
 * full poll drops cached messages the server has deleted. The outbox sends queued messages
 * strictly in order and stops at the first failure. FlakyGateway is a local HTTP proxy in front of
 * the stub that forwards requests and cookies, but can answer one chosen send_message text with a
 * non-JSON 502. Tests repoint the app by setting the chat.base system property: a dead port takes
 * it offline, and the gateway's base routes it through the proxy.
 */
package vip.zadrot.chat

import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A gateway in front of the stub: passes every request on, except that it answers a send_message
 * of the text [failing] with a 502 page (no JSON), as a broken proxy would.
 */
private class FlakyGateway(private val to: String) : AutoCloseable {
    @Volatile var failing: String? = null
    /**
     * Counts 502 replies so a test can wait until a given number of attempts have failed.
     */
    val failures = AtomicInteger()
    /**
     * Port 0 lets the system pick a free port, and base is built from the one actually bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = ex.requestBody.readBytes()
            // A match needs action=send_message in the query and an exact message=<text> pair in
            // the URL-decoded form body; decoding first lets Cyrillic text compare with the plain
            // string.
            val fail = failing?.let { f -> ex.requestURI.query.orEmpty().contains("action=send_message") &&
                URLDecoder.decode(String(body), "UTF-8").split('&').contains("message=$f") } == true
            val out = if (fail) {
                failures.incrementAndGet()
                // A response length of 0 means chunked transfer, so a body of any size can follow.
                ex.sendResponseHeaders(502, 0)
                "Bad gateway".toByteArray()
            } else {
                // The request URI keeps path and query; its leading slash is dropped because the
                // stub's base already ends in one.
                val c = URL(to + ex.requestURI.toString().removePrefix("/")).openConnection() as HttpURLConnection
                c.requestMethod = ex.requestMethod
                // Only Cookie and Content-Type are copied, which carries the session and lets the
                // form body be read.
                for (h in listOf("Cookie", "Content-Type")) ex.requestHeaders.getFirst(h)?.let { c.setRequestProperty(h, it) }
                if (body.isNotEmpty()) { c.doOutput = true; c.outputStream.use { it.write(body) } }
                // HttpURLConnection throws from inputStream on error codes, so error bodies come
                // from errorStream and keep the stub's own status.
                val res = (if (c.responseCode >= 400) c.errorStream else c.inputStream).readBytes()
                // Relaying Set-Cookie keeps logins made through the gateway in a session.
                c.headerFields["Set-Cookie"]?.forEach { ex.responseHeaders.add("Set-Cookie", it) }
                ex.responseHeaders.add("Content-Type", c.contentType)
                ex.sendResponseHeaders(c.responseCode, 0)
                res
            }
            ex.responseBody.use { it.write(out) }
        }
        start()
    }
    val base = "http://127.0.0.1:${server.address.port}/"

    override fun close() = server.stop(0)
}

/** The rules under jobs 5 and 7 in ChatViewModel: window reconciliation, the outbox's order and stop. */
@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    @Test
    fun freshFullTickDropsMessagesDeletedOnServer() = withApp { stub, d ->
        val db = d.app.db
        d.signedIn(stub, "tester").waitFor("Привіт усім 👋")
        // The seed holds three messages, so three rows mean the doomed message is cached before it
        // is deleted.
        d.waitUntil(what = "feed cached") { runBlocking { db.chatMessages().getAll().size } == 3 }
        val id = serverMessage(stub, "Привіт усім 👋")!!.getString("id")
        stub.call(stub.login("admin"), "delete_message", "message_id" to id)
        // The cache still shows it at the next start; the start's full tick removes it there and on screen.
        d.restart().waitFor("Ласкаво просимо до чату!")
        d.waitUntil(what = "deleted message dropped") {
            // Both the screen and the cache must lose it, leaving 2 of the 3 rows.
            !d.has("Привіт усім 👋") && runBlocking { db.chatMessages().getAll().size } == 2
        }
    }

    @Test
    fun outboxSendsInOrderAndStopsAtFirstFailure() = withApp { stub, d ->
        FlakyGateway(stub.base).use { gw ->
            val outbox = d.app.db.outbox()
            fun queued() = runBlocking { outbox.chatQueue().map { it.text } }
            // Filtering to tester keeps the seed's messages out of the comparison.
            fun sent() = serverMessages(stub).filter { it.optString("username") == "tester" }.map { it.getString("message") }
            d.signedIn(stub, "tester").waitFor("Привіт усім 👋")

            // Nothing listens on port 1, so every send fails and lands in the outbox.
            System.setProperty("chat.base", "http://127.0.0.1:1/")   // offline: nothing answers
            val texts = listOf("один", "два", "три")
            texts.forEachIndexed { i, t ->
                d.type(t).tap("Надіслати", exact = true)
                // Each text must be queued before the next is typed, so the queue order matches
                // typing order.
                d.waitUntil(what = "\"$t\" queued") { queued() == texts.take(i + 1) }
            }
            d.waitFor("надішлеться автоматично")
            assertEquals(texts, chatVm(d).messages.filter { it.pending }.map { it.message })
            assertTrue(d.has("три"))

            // Back online, but "два" fails: "один" goes, "два" and "три" wait, in order, for a later tick.
            gw.failing = "два"
            System.setProperty("chat.base", gw.base)
            // A second failure proves a later tick retried "два" without sending "три" past it.
            d.waitUntil(what = "second failed attempt") { gw.failures.get() >= 2 }
            assertEquals(listOf("один"), sent())
            assertEquals(listOf("два", "три"), queued())

            gw.failing = null
            // With the fault cleared, the queue drains on its own with no further input.
            d.waitUntil(what = "all sent") { sent() == texts }
            d.waitUntil(what = "all confirmed") { chatVm(d).messages.none { it.pending } && queued().isEmpty() }
        }
    }
}
