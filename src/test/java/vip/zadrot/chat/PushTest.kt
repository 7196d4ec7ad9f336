/*
 * Drives the push service and the background poller without a real messaging backend, and reads
 * what they post from Robolectric's shadow NotificationManager. Each push is handed straight to a
 * freshly set-up PushService. A DM notification's content intent is then launched to check that it
 * opens the thread. Token registration is observed through a local HTTP recorder that sits between
 * the app and the stub, which the test reaches by pointing "chat.base" at it. The poll test moves
 * the activity to the background and back, using the session's lastNotifiedId to tell which
 * messages were already handled.
 */
package vip.zadrot.chat

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.lifecycle.Lifecycle
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vip.zadrot.chat.data.ChatPoller
import vip.zadrot.chat.data.PushService

/** Jobs 25 (push: notifications, DM push opens the thread, token registration) and 26 (background poll). */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    /** The notifications posted so far (a fresh copy each call). */
    private fun shown(d: AppDriver): List<Notification> =
        shadowOf(d.app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Each call builds a message that carries only data entries and delivers it to a new service
     * instance.
     */
    private fun push(vararg data: Pair<String, String>) = Robolectric.setupService(PushService::class.java)
        .onMessageReceived(RemoteMessage.Builder("app@fcm").apply { data.forEach { addData(it.first, it.second) } }.build())

    @Test
    fun pushPostsNotificationsAndDmPushOpensThread() = withApp { stub, d ->
        stub.call(stub.login("medic_main"), "dm_send", "username" to "tester", "message" to "лист з пушу")
        // The permission is granted first so that the pushes below can be posted as notifications.
        shadowOf(d.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push("title" to "ZADROT Чат", "body" to "Новий розіграш")
        push("type" to "dm", "sender" to "medic_main", "title" to "medic_main", "body" to "лист з пушу")
        // With no sender and no body, the expected text is the fallback "Нове повідомлення", and
        // the intent gets no EXTRA_OPEN_DM.
        push("type" to "dm", "sender" to "", "title" to "хтось")   // a DM push without its sender
        val shown = shown(d)
        assertEquals(3, shown.size)
        // Every content intent must target MainActivity. Only the DM push that names a sender
        // carries that sender as EXTRA_OPEN_DM.
        val intents = shown.map { shadowOf(it.contentIntent).savedIntent }
        assertEquals(listOf("Новий розіграш", "лист з пушу", "Нове повідомлення"),
            shown.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() })
        intents.forEach { assertEquals(MainActivity::class.java.name, it.component?.className) }
        assertEquals(listOf(null, "medic_main", null), intents.map { it.getStringExtra(MainActivity.EXTRA_OPEN_DM) })

        // The tester's login cookies are seeded so that the launched activity starts signed in.
        d.app.session.seedFromWebView(stub.login("tester"))
        d.launch(intents[1]).waitFor("лист з пушу")
        assertTrue(d.has("medic_main") && !d.has("Привіт усім"))   // the thread, not the chat under it
    }

    @Test
    fun newTokenReachesBackendOnlyWhileSignedIn() = withApp { stub, d ->
        // Nothing in the stub hands a stored token back, so the app's requests go through a
        // recorder that forwards them to the stub and keeps each request with the stub's answer.
        val seen = Collections.synchronizedList(mutableListOf<String>())
        // Port 0 lets the system pick a free port, which is read back from rec.address when the
        // base is set.
        val rec = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        rec.createContext("/") { ex ->
            val c = URL(stub.base.trimEnd('/') + ex.requestURI).openConnection() as HttpURLConnection
            // The Cookie header is copied across so that the stub sees the same session the app
            // sent.
            ex.requestHeaders["Cookie"]?.forEach { c.addRequestProperty("Cookie", it) }
            val body = ex.requestBody.readBytes()
            // A body is written on to the stub only for POST requests.
            if (ex.requestMethod == "POST") { c.doOutput = true; c.outputStream.use { it.write(body) } }
            val answer = c.inputStream.readBytes()
            // Each entry reads "query body -> answer", which is the form the assertion below
            // searches.
            seen += "${ex.requestURI.query} ${String(body)} -> ${String(answer)}"
            // The stub's answer is passed back with status 200 and its exact length.
            ex.sendResponseHeaders(200, answer.size.toLong())
            ex.responseBody.use { it.write(answer) }
        }
        rec.start()
        try {
            val svc = Robolectric.setupService(PushService::class.java)
            System.setProperty("chat.base", "http://127.0.0.1:${rec.address.port}/")
            // While signed out, the new token produces no request at all.
            svc.onNewToken("tok-signed-out")
            assertEquals(emptyList<String>(), seen.toList())
            d.app.session.seedFromWebView(stub.login("tester"))
            svc.onNewToken("tok-1")
            assertEquals(1, seen.size)
            val r = seen[0]
            // A single request must use the register_push_token action, carry token=tok-1, and get
            // a success answer from the stub.
            assertTrue(r, r.startsWith("action=register_push_token ") && "token=tok-1" in r && "\"success\": true" in r)
        } finally { rec.stop(0) }
    }

    @Test
    fun backgroundPollNotifiesUntilAppReturns() = withApp { stub, d ->
        ChatPoller.cancel(d.app)   // one left running by an earlier test's closed activity
        shadowOf(d.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        d.signedIn(stub, "tester").waitFor("Привіт усім")
        // Going to the background waits until the foreground has set lastNotifiedId. The final
        // check expects it to have moved on to the admin message's id.
        d.waitUntil { d.app.session.lastNotifiedId > 0 }
        // CREATED stops the activity, which puts the app in the background for the poll.
        d.scenario.moveToState(Lifecycle.State.CREATED)
        stub.call(stub.login("tester"), "send_message", "message" to "моє власне")   // not notified
        val sent = stub.call(stub.login("admin"), "send_message", "message" to "поки тебе нема")
        d.waitUntil(40, "a background notification") { shown(d).isNotEmpty() }
        // The extra idle gives any second notification time to appear, so the list below must hold
        // exactly one.
        d.idle(2000)
        // The tester's own message is not notified. The title is the sender's name and the text is
        // the message.
        assertEquals(listOf("admin: поки тебе нема"), shown(d).map {
            "${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}" })
        assertEquals(sent.getLong("id"), d.app.session.lastNotifiedId)

        // Resuming the activity brings the app back, after which the poller is expected to stop.
        d.scenario.moveToState(Lifecycle.State.RESUMED)
        d.waitFor("поки тебе нема")   // the ViewModel polls again
        // ChatPoller shows whether it runs nowhere but in its job.
        assertNull(ChatPoller::class.java.getDeclaredField("job").apply { isAccessible = true }.get(null))
    }
}
