package vip.zadrot.chat

import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vip.zadrot.chat.data.ChatApi

/** Jobs 2-4: sign in through the sign-in WebView, sign out from the ⋮ menu, an expired session. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private fun findWebView(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findWebView(g.getChildAt(it)) } }

    /**
     * Robolectric's WebView loads no pages, so the test plays the page's part: the stub's sign-in
     * leaves its cookie in CookieManager, then the page reports the way back to the base URL.
     */
    private fun finishWebSignIn(d: AppDriver, cookie: String?) {
        d.tap("Увійти через Steam")
        lateinit var wv: WebView
        d.scenario.onActivity { wv = findWebView(it.window.decorView)!! }
        assertEquals(ChatApi.STEAM_LOGIN_URL, shadowOf(wv).lastLoadedUrl)
        if (cookie != null) CookieManager.getInstance().setCookie(ChatApi.BASE, cookie)
        val client = shadowOf(wv).webViewClient
        // The sign-in callback itself is not the way back: the WebView stays open.
        client.onPageFinished(wv, ChatApi.STEAM_LOGIN_URL)
        d.idle()
        assertTrue(d.has("Вхід через Steam"))
        client.onPageFinished(wv, ChatApi.BASE)
        d.idle()
    }

    @Test
    fun signInThroughWebViewOpensChat() = withApp { stub, d ->
        d.launch().waitFor("Увійти через Steam")
        // No cookie came back: the sign-in fails and says so.
        finishWebSignIn(d, null)
        d.waitFor("Не вдалося увійти")
        assertTrue(d.has("Увійти через Steam"))

        finishWebSignIn(d, stub.login("medic_main"))
        d.waitFor("Повідомлення…").waitFor("Ласкаво просимо до чату!")
        assertEquals("medic_main", d.app.session.me?.username)
    }

    @Test
    fun signOutFromMenuClearsCachesAndSession() = withApp { stub, d ->
        val cookie = stub.login("tester")
        d.app.session.seedFromWebView(cookie)
        d.launch().waitFor("Ласкаво просимо до чату!")
        val db = d.app.db
        d.waitUntil(what = "chat cached") { runBlocking { db.chatMessages().getAll().isNotEmpty() } }

        d.tap("⋮").tap("Вийти").waitFor("Увійти через Steam")
        d.waitUntil(what = "caches cleared") { runBlocking { db.chatMessages().getAll().isEmpty() } }
        assertFalse(d.app.session.hasSession())
        // The server's session ended too.
        assertFalse(stub.call(cookie, "check_auth").optBoolean("success"))
        // A new start stays signed out.
        d.restart().waitFor("Увійти через Steam")
    }

    @Test
    fun expiredSessionReturnsToSignIn() = withApp { stub, d ->
        val cookie = stub.login("tester")
        d.app.session.seedFromWebView(cookie)
        d.launch().waitFor("Ласкаво просимо до чату!")
        // The session is dropped on the server (e.g. signed out elsewhere); the next send learns it.
        stub.call(cookie, "logout", "x" to "1")
        d.type("ще тут?", "Повідомлення").tap("Надіслати", exact = true)
        d.waitFor("Увійти через Steam").waitFor("Сесія завершилась")
        assertFalse(d.app.session.hasSession())
    }
}
