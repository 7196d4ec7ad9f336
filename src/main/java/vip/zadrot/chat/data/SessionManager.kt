package vip.zadrot.chat.data

import android.content.Context
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * The signed-in session: the backend's cookies (OkHttp's CookieJar), the cached "me" and the
 * ids the app keeps between runs, all in SharedPreferences so a restart stays signed in.
 */
class SessionManager(context: Context) : CookieJar {
    private val prefs = context.applicationContext.getSharedPreferences("zadrot_session", Context.MODE_PRIVATE)
    private val cookies = mutableListOf<Cookie>()

    init { loadCookies() }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        for (c in cookies) put(c)
        storeCookies()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        if (cookies.removeAll { it.expiresAt <= now }) storeCookies()
        return cookies.filter { it.matches(url) }
    }

    /** A session cookie is held (it may still have expired on the server). */
    @Synchronized
    fun hasSession(): Boolean =
        cookies.any { it.name == SESSION_COOKIE && it.value.isNotEmpty() && it.expiresAt > System.currentTimeMillis() }

    /**
     * Takes the cookies of the sign-in WebView ("a=b; c=d", as CookieManager gives them) for the
     * base host, so the API client continues that session.
     */
    @Synchronized
    fun seedFromWebView(cookieHeader: String?) {
        val base = ChatApi.BASE.toHttpUrlOrNull() ?: return
        cookieHeader?.split(';')?.forEach { part ->
            val name = part.substringBefore('=').trim()
            if (name.isEmpty() || !part.contains('=')) return@forEach
            put(Cookie.Builder().name(name).value(part.substringAfter('=').trim())
                .hostOnlyDomain(base.host).path("/").build())
        }
        storeCookies()
    }

    val me: MeUser?
        get() = prefs.getString("me", null)?.let { s ->
            runCatching {
                val o = JSONObject(s)
                MeUser(o.getLong("id"), o.getString("username"), o.getString("tf2_class"),
                    o.getBoolean("is_admin"), o.optString("steam_id").ifEmpty { null })
            }.getOrNull()
        }

    fun saveMe(me: MeUser) {
        val o = JSONObject().put("id", me.id).put("username", me.username).put("tf2_class", me.tf2Class)
            .put("is_admin", me.isAdmin).put("steam_id", me.steamId ?: "")
        prefs.edit().putString("me", o.toString()).apply()
    }

    var myId: Long
        get() = prefs.getLong("my_id", 0L)
        set(v) { prefs.edit().putLong("my_id", v).apply() }

    /** Newest chat message id already seen or notified; the background poll notifies past it. */
    var lastNotifiedId: Long
        get() = prefs.getLong("last_notified_id", 0L)
        set(v) { prefs.edit().putLong("last_notified_id", v).apply() }

    /** Forgets the cookies, "me" and the ids. */
    @Synchronized
    fun clear() {
        cookies.clear()
        prefs.edit().clear().apply()
    }

    // A cookie replaces the one with the same name, domain and path; an expired one just removes it.
    private fun put(c: Cookie) {
        cookies.removeAll { it.name == c.name && it.domain == c.domain && it.path == c.path }
        if (c.expiresAt > System.currentTimeMillis()) cookies.add(c)
    }

    // Each cookie is kept as its Set-Cookie text plus the URL it parses back against.
    private fun storeCookies() {
        val arr = JSONArray()
        for (c in cookies) arr.put(JSONObject().put("url", "http://${c.domain}/").put("cookie", c.toString()))
        prefs.edit().putString("cookies", arr.toString()).apply()
    }

    private fun loadCookies() {
        val arr = runCatching { JSONArray(prefs.getString("cookies", null) ?: return) }.getOrNull() ?: return
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val url = o.optString("url").toHttpUrlOrNull() ?: continue
            Cookie.parse(url, o.optString("cookie"))?.let { put(it) }
        }
    }

    private companion object {
        /** The backend's PHP session cookie. */
        const val SESSION_COOKIE = "PHPSESSID"
    }
}
