package vip.zadrot.chat

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import java.util.Collections
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import vip.zadrot.chat.data.ChatApi

/** Jobs 21-22: the friends screen's lists and row actions, and the user search on it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FriendsTest {
    /** Job 21: incoming accepted (one its sender withdrew is refused with the server's reason) and declined, outgoing cancelled, a friend row opens the DM and the profile, cached lists. */
    @Test
    fun listsRowActionsAndCache() = withApp { stub, d ->
        val admin = stub.login("admin")
        val medic = stub.login("medic_main")
        stub.call(medic, "friend_add", "username" to "tester")
        stub.call(admin, "friend_add", "username" to "tester")
        d.signedIn(stub, "tester").tap("Друзі").waitFor("Вхідні (2)")
        // A request that its sender cancelled meanwhile can't be accepted: the server says why.
        stub.call(medic, "friend_cancel", "username" to "tester")
        tapRowIcon(d, "medic_main", 0)
        d.waitFor("Запиту немає")
        stub.call(medic, "friend_add", "username" to "tester")
        tapRowIcon(d, "medic_main", 0)
        d.waitFor("Друзі (1)").waitFor("Вхідні (1)")
        tapRowIcon(d, "admin", 1)
        d.waitUntil(what = "incoming to empty") { !d.has("Вхідні") }
        assertEquals(0, stub.call(admin, "friend_list").getJSONArray("outgoing").length())
        assertEquals("tester", stub.call(medic, "friend_list").getJSONArray("friends").getJSONObject(0).getString("username"))

        stub.call(stub.login("tester"), "friend_add", "username" to "admin")
        pressBack(d)
        d.tap("Друзі").waitFor("Відправлені (1)")
        tapRowIcon(d, "admin", 0)
        d.waitUntil(what = "outgoing to empty") { !d.has("Відправлені") }
        assertEquals(0, stub.call(admin, "friend_list").getJSONArray("incoming").length())

        d.tap("medic_main", exact = true).waitFor("Сообщение")
        pressBack(d)
        tapRowIcon(d, "medic_main", 0)
        d.waitFor("✓ Ви друзі")

        // A new start offline paints the lists from the cache.
        System.setProperty("chat.base", "http://127.0.0.1:1/")
        d.restart().tap("Друзі").waitFor("Друзі (1)").waitFor("medic_main")
        System.setProperty("chat.base", stub.base)
    }

    /** Job 22: one letter searches nothing; results offer add and accept, whose status shows in the row, and the profile. */
    @Test
    fun searchActionsOnResults() = withApp { stub, d ->
        val admin = stub.login("admin")
        stub.call(stub.login("medic_main"), "friend_add", "username" to "tester")
        d.signedIn(stub, "tester").tap("Друзі").waitFor("Вхідні (1)")
        d.type("a", "Код або нік").idle(1000)
        assertFalse(d.has("Результати"))
        d.waitFor("Вхідні (1)")

        d.type("ad").waitFor("Результати (1)")
        tapRowIcon(d, "admin", 0)
        d.waitFor("⏳ надіслано")
        assertEquals("tester", stub.call(admin, "friend_list").getJSONArray("incoming").getJSONObject(0).getString("username"))

        d.type("medic").waitFor("medic_main")
        tapRowIcon(d, "medic_main", 0)
        d.waitFor("✓ у друзях")
        d.tap("medic_main", exact = true).waitFor("✓ Ви друзі")
    }

    /** Rule: the search waits out 300 ms of typing, so a quick run of keystrokes sends one search. */
    @Test
    fun searchDebounceSendsOneRequest() = withApp { stub, d ->
        d.signedIn(stub, "tester").tap("Друзі").waitFor("Друзі (0)")
        val searches = Collections.synchronizedList(mutableListOf<String>())
        val f = ChatApi::class.java.getDeclaredField("client").apply { isAccessible = true }
        f.set(null, (f.get(null) as OkHttpClient).newBuilder().addInterceptor { ch ->
            val url = ch.request().url
            if (url.queryParameter("action") == "search_users") searches.add(url.queryParameter("q")!!)
            ch.proceed(ch.request())
        }.build())
        val field = d.nodes().map { it.second }.first { SemanticsActions.SetText in it.config }
        for (q in listOf("m", "me", "med", "medi")) field.config[SemanticsActions.SetText].action!!.invoke(
            androidx.compose.ui.text.AnnotatedString(q))
        d.waitFor("medic_main").idle(1000)
        assertEquals(listOf("medi"), searches.toList())
    }
}

internal fun pressBack(d: AppDriver) {
    d.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    d.idle()
}

/** Performs the click of the [i]-th unlabelled icon button in the list row that shows [name]. */
internal fun tapRowIcon(d: AppDriver, name: String, i: Int) {
    d.waitFor(name).idle(600)
    val row = d.findOrNull(name, exact = true)!!.second.boundsInRoot
    val icons = d.nodes().map { it.second }.filter {
        SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config &&
            SemanticsProperties.ContentDescription !in it.config && row.contains(it.boundsInRoot.center)
    }.sortedBy { it.boundsInRoot.left }
    icons[i].config[SemanticsActions.OnClick].action!!.invoke()
    d.idle()
}
