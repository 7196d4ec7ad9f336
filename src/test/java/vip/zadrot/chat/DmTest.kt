package vip.zadrot.chat

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import vip.zadrot.chat.ui.SocialViewModel

/** Jobs 23-24: the DM inbox and the DM thread; the DM outbox rule. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class DmTest {
    private fun exact(d: AppDriver, text: String) = d.findOrNull(text, exact = true) != null

    /** The thread as [cookie]'s user sees it with [peer] (reading it also marks it read). */
    private fun thread(stub: Stub, cookie: String, peer: String): List<JSONObject> =
        stub.call(cookie, "dm_thread", "with" to peer).getJSONArray("messages").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /** Long-presses the DM bubble that shows [text] and picks [item] from its menu. */
    private fun menu(d: AppDriver, text: String, item: String) {
        d.waitFor(text)
        d.nodes().map { it.second }.last { n ->
            SemanticsActions.OnLongClick in n.config &&
                n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true
        }.config[SemanticsActions.OnLongClick].action!!.invoke()
        d.tap(item)
    }

    private fun openThread(d: AppDriver, peer: String) {
        d.tap("Особисті").waitFor(peer).idle(500)
        d.tap(peer).waitFor("Сообщение")
    }

    /** Job 23: the inbox lists conversations with unread counts, opens a thread, and is cached. */
    @Test
    fun inboxListsUnreadAndOpensThread() = withApp { stub, d ->
        val admin = stub.login("admin")
        stub.call(stub.login("medic_main"), "dm_send", "username" to "tester", "message" to "привіт від медика")
        stub.call(admin, "dm_send", "username" to "tester", "message" to "раз")
        stub.call(admin, "dm_send", "username" to "tester", "message" to "два")
        d.signedIn(stub, "tester").tap("Особисті").waitFor("Повідомлення")
        d.waitFor("привіт від медика").waitFor("два")
        assertTrue(exact(d, "2") && exact(d, "1"))
        d.tap("admin").waitFor("раз").waitFor("Сообщение")
        pressBack(d)
        d.waitUntil(what = "admin's unread to clear") { !exact(d, "2") }
        assertTrue(exact(d, "1"))

        System.setProperty("chat.base", "http://127.0.0.1:1/")
        d.restart().tap("Особисті").waitFor("привіт від медика").waitFor("два")
        System.setProperty("chat.base", stub.base)
    }

    /** Job 24: send (a blank one is refused), read ticks, reply, edit, delete, peer typing. */
    @Test
    fun threadSendReplyEditDeleteAndTyping() = withApp { stub, d ->
        val medic = stub.login("medic_main")
        stub.call(medic, "dm_send", "username" to "tester", "message" to "як справи?")
        d.signedIn(stub, "tester")
        openThread(d, "medic_main")
        d.waitFor("як справи?")
        d.type("   ").tap("Отправить").idle(500)
        assertEquals(1, thread(stub, medic, "tester").size)

        d.type("нормально").tap("Отправить").waitFor("нормально")
        d.waitUntil(what = "sent tick") { exact(d, "✓") }
        assertEquals("нормально", thread(stub, medic, "tester").last().getString("message"))
        d.waitFor("✓✓")

        menu(d, "як справи?", "Відповісти")
        d.type("а в тебе?").tap("Отправить").waitFor("↩ medic_main: як справи?")
        val sent = thread(stub, medic, "tester")
        assertEquals(sent[0].getLong("id"), sent.last().getLong("reply_to_id"))

        menu(d, "нормально", "Редагувати")
        d.waitFor("✏️ Редагування повідомлення").type("чудово").tap("Отправить").waitFor("чудово").waitFor("ред.")
        assertEquals("чудово", thread(stub, medic, "tester")[1].getString("message"))

        // Offline, an edit keeps its text and edit mode, with a notice.
        menu(d, "чудово", "Редагувати")
        System.setProperty("chat.base", "http://127.0.0.1:1/")
        d.type("супер").tap("Отправить").waitFor("зміни не збережено")
        assertTrue(d.has("✏️ Редагування повідомлення") && exact(d, "супер"))
        System.setProperty("chat.base", stub.base)

        menu(d, "чудово", "Видалити")
        d.waitUntil(what = "deleted bubble to go") { !d.has("чудово") }
        assertEquals(listOf("як справи?", "а в тебе?"), thread(stub, medic, "tester").map { it.getString("message") })
        // The thread opened again starts with no edit.
        pressBack(d)
        d.tap("medic_main").waitFor("а в тебе?")
        assertFalse(d.has("✏️ Редагування повідомлення"))

        stub.call(medic, "set_typing", "typing" to "1", "dm_to" to "tester")
        d.waitFor("друкує…")
        stub.call(medic, "set_typing", "typing" to "1", "state" to "sticker", "dm_to" to "tester")
        d.waitFor("обирає стікер…")
    }

    /** Job 24: older pages, an image sent as a reply, a sticker. */
    @Test
    fun threadOlderPagesImageAndSticker() = withApp { stub, d ->
        val medic = stub.login("medic_main")
        for (i in 1..55) stub.call(medic, "dm_send", "username" to "tester", "message" to "м$i")
        d.signedIn(stub, "tester")
        openThread(d, "medic_main")
        // The newest 50 are loaded, wherever the list stands.
        d.waitUntil(what = "the thread") { d.has("м55") || d.has("м6") }
        // An older page or a fetch still on its way when another thread opens stays out of that thread and its cache.
        stub.call(medic, "dm_send", "username" to "tester", "message" to "свіже")
        lateinit var social: SocialViewModel
        d.scenario.onActivity {
            social = ViewModelProvider(it)[SocialViewModel::class.java]
            social.loadOlderDm()
            social.viewModelScope.launch { social.fetchDmNew() }
            social.openDm("admin")
        }
        d.idle(1000)
        assertEquals(emptyList<Any>(), social.dmMessages.toList())
        assertEquals(0, runBlocking { d.app.db.dmMessages().recentForPeer("admin", 50).size })
        d.scenario.onActivity { social.openDm("medic_main") }
        d.waitUntil(what = "the thread again") { social.dmMessages.any { it.message == "свіже" } }
        // The thread may still scroll to its newest message once the server answers.
        d.waitUntil(what = "the older button") { scrollTo(d, 0); d.has("Старіші повідомлення") }
        d.tap("Старіші повідомлення")
        d.waitUntil(what = "older page") { scrollTo(d, 0); exact(d, "м1") }
        assertFalse(d.has("Старіші повідомлення"))

        menu(d, "м1", "Відповісти")
        val png = File(d.app.cacheDir, "pic.png")
        png.outputStream().use {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        d.tap("Прикрепить фото или видео")
        d.scenario.onActivity { a ->
            val req = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        }
        d.waitFor("Зображення").waitFor("↩ medic_main: м1")
        // The reply went with the image: its bar is gone.
        d.scenario.onActivity { assertEquals(null, ViewModelProvider(it)[SocialViewModel::class.java].dmReplyTo) }
        assertTrue(thread(stub, medic, "tester").last().getString("image_path").endsWith(".jpg"))

        d.tap("Стікер", exact = true).tap("GG", exact = true)
        d.waitUntil(what = "sticker bubble") { thread(stub, medic, "tester").last().optString("sticker_filename") == "gg.png" }
        d.waitUntil(what = "sticker shown") { d.nodes().count { (_, n) -> n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("Стікер") == true } == 2 }
    }

    /** Job 24 offline and the outbox rule: DMs written offline show at once with the offline notice,
     *  survive a restart in the order written below the cached thread, and go out in that order once
     *  the server answers. */
    @Test
    fun offlineDmsQueueAndGoOutInOrder() = withApp { stub, d ->
        val medic = stub.login("medic_main")
        stub.call(medic, "dm_send", "username" to "tester", "message" to "є хто?")
        d.signedIn(stub, "tester")
        openThread(d, "medic_main")
        d.waitFor("є хто?")
        d.tap("medic_main", exact = true).waitFor("15 год 0 хв")   // cached, so it opens offline with no error of its own
        pressBack(d)
        System.setProperty("chat.base", "http://127.0.0.1:1/")
        d.type("перше").tap("Отправить").waitFor("перше").waitFor("Немає звʼязку — надішлеться автоматично")
        d.type("друге").tap("Отправить").waitFor("друге")
        // Shown on this screen, the text is gone before the profile opens.
        d.waitUntil(what = "the snackbar to go") { !d.has("Немає звʼязку") }
        d.tap("medic_main", exact = true).waitFor("15 год 0 хв").idle(1000)
        assertFalse(d.has("Немає звʼязку"))
        pressBack(d)

        d.idle(1000) // the queued sends settle before the app closes
        d.restart()
        openThread(d, "medic_main")
        d.waitFor("є хто?").waitFor("перше").waitFor("друге")
        val text = d.allText()
        assertTrue(text, text.indexOf("є хто?") < text.indexOf("перше") && text.indexOf("перше") < text.indexOf("друге"))
        assertEquals(1, thread(stub, medic, "tester").size)

        System.setProperty("chat.base", stub.base)
        d.waitUntil(what = "queued DMs sent") { thread(stub, medic, "tester").size == 3 }
        assertEquals(listOf("є хто?", "перше", "друге"), thread(stub, medic, "tester").map { it.getString("message") })
        d.idle(3000)
        assertEquals(1, d.allText().split("перше").size - 1)
    }

    /** Scrolls the thread's list to item [i]. */
    private fun scrollTo(d: AppDriver, i: Int) {
        d.nodes().map { it.second }.first { SemanticsActions.ScrollToIndex in it.config }
            .config[SemanticsActions.ScrollToIndex].action!!.invoke(i)
        d.idle()
    }
}
