/*
 * Wraps the calls to one backend endpoint as suspend functions that build a GET or POST request,
 * run it on Dispatchers.IO, parse the body into a JSONObject and map it into app models. init must
 * run before any call: it stores the SessionManager, which also serves as the OkHttp cookie jar,
 * and builds the single shared client. Until then, any request touches an uninitialized lateinit
 * and throws. Reads go through getJson, with the action and URL-encoded params in the query
 * string. Writes go through postForm with form fields, while the image and voice uploads build
 * their own multipart requests to the send_message action. Functions that report an outcome read
 * the "success" flag in the body, not the HTTP status.
 */
package vip.zadrot.chat.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Клиент для chat_backend.php. Тонкие функции, возвращающие распарсенные модели.
 * Все сетевые вызовы — на Dispatchers.IO.
 */
object ChatApi {

    /** База API: the "chat.base" setting (a system property), else the production host. */
    val BASE: String get() = System.getProperty("chat.base") ?: "https://chat.example/"
    /**
     * Each URL is a getter that reads BASE again on every access, so a changed "chat.base"
     * property affects later calls. BASE must end with a slash, because paths are appended to it
     * directly.
     */
    val ENDPOINT get() = "${BASE}chat_backend.php"
    val IMAGES get() = "${BASE}chat_images/"
    val STICKERS get() = "${BASE}chat_stickers/"
    val VOICES get() = "${BASE}chat_voices/"
    val BADGE_ICONS get() = "${BASE}badge_icons/"
    /**
     * The return parameter is already percent-encoded; %2F is "/".
     */
    val STEAM_LOGIN_URL get() = "${BASE}chat_backend.php?action=steam_login&return=%2F"

    /**
     * Sent as the User-Agent header on every request built in this object, replacing OkHttp's
     * default.
     */
    private const val UA = "Mozilla/5.0 (Linux; Android 13; ZadrotChat) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Mobile ZadrotChatApp/1.0"

    /**
     * Readable from outside, but only init can assign it, so every caller shares the session that
     * the client uses for cookies.
     */
    lateinit var session: SessionManager
        private set
    private lateinit var client: OkHttpClient

    /**
     * Calling init again replaces both the session and the client. Because the SessionManager is
     * the cookie jar, cookies it holds are attached to every request and cookies the server sets
     * are handed back to it.
     */
    fun init(s: SessionManager) {
        session = s
        client = OkHttpClient.Builder()
            .cookieJar(s)   // сессия хранится в куках
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(35, TimeUnit.SECONDS)
            .writeTimeout(35, TimeUnit.SECONDS)
            .build()
    }

    // ── внутренние помощники ────────────────────────────────────────────

    /** GET /chat_backend.php?action=…&k=v. Возвращает распарсенный JSON-объект. */
    private suspend fun getJson(
        action: String,
        params: Map<String, String> = emptyMap(),
    ): JSONObject = withContext(Dispatchers.IO) {
        // Only the values are URL-encoded; the action and keys are appended as they are, so they
        // must already be URL-safe. Example: action "chat_tick" with last_id "42" gives ENDPOINT +
        // "?action=chat_tick&last_id=42".
        val url = buildString {
            append(ENDPOINT)
            append("?action=").append(action)
            params.forEach { (k, v) ->
                append("&").append(k).append("=").append(java.net.URLEncoder.encode(v, "UTF-8"))
            }
        }
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", UA)
            .get()
            .build()
        // execute blocks the IO thread until a response or a timeout, and an IOException
        // propagates to the caller. use closes the response even when parsing throws.
        client.newCall(req).execute().use { res ->
            val body = res.body?.string().orEmpty()
            // An empty or blank body becomes "{}", so callers fall back to their defaults for
            // every key. A body that is not a JSON object makes the constructor throw
            // JSONException. The HTTP status code is never looked at.
            JSONObject(body.ifBlank { "{}" })
        }
    }

    /** POST action на бэкенд (данные формы; action остаётся в URL). */
    private suspend fun postForm(action: String, fields: Map<String, String>): JSONObject =
        withContext(Dispatchers.IO) {
            // The action is inserted into the URL without encoding, while FormBody encodes the
            // field names and values itself.
            val url = "$ENDPOINT?action=$action"
            val formBody = FormBody.Builder().apply {
                fields.forEach { (k, v) -> add(k, v) }
            }.build()
            val req = Request.Builder()
                .url(url)
                .header("User-Agent", UA)
                .post(formBody)
                .build()
            client.newCall(req).execute().use { res ->
                val body = res.body?.string().orEmpty()
                JSONObject(body.ifBlank { "{}" })
            }
        }

    // ── аутентификация / сессия ─────────────────────────────────────────

    /** Проверяет сессию; при успехе сохраняет «я». null = не авторизован. */
    suspend fun checkAuth(): MeUser? {
        val j = getJson("check_auth")
        // A false or missing success flag and a missing "user" object both yield null, which
        // callers treat as not signed in.
        if (!j.optBoolean("success", false)) return null
        val u = j.optJSONObject("user") ?: return null
        // A missing username becomes "—" and a missing class becomes "scout".
        val me = MeUser(
            id = u.longish("id"),
            username = u.strOrNull("username") ?: "—",
            tf2Class = u.strOrNull("tf2_class") ?: "scout",
            isAdmin = u.boolish("is_admin"),
            steamId = u.strOrNull("steam_id"),
        )
        // The user is stored in the session only after a successful check.
        session.saveMe(me)
        return me
    }

    /** Called after every sign-in: refreshes what the app keeps between sessions (the icons). */
    suspend fun refreshAfterLogin() {
        IconRepo.refresh()
    }

    suspend fun logout() {
        // Any failure of the server call is swallowed, so the local session is cleared even when
        // the request cannot be sent.
        runCatching { postForm("logout", emptyMap()) }
        session.clear()
    }

    /** Регистрация push-токена у бэкенда; ошибки игнорируются. */
    suspend fun registerPushToken(token: String) {
        // Every exception, whether from the network or from parsing, is discarded, so the caller
        // never learns whether registration worked. The version fields are fixed strings sent with
        // each registration.
        runCatching {
            postForm(
                "register_push_token",
                mapOf(
                    "token" to token,
                    "version_code" to "18",
                    "version_name" to "2.7",
                ),
            )
        }
    }

    /** Сведения о последней версии приложения. null, если ответ не OK. */
    suspend fun getAppVersion(): AppVersionInfo? {
        val j = getJson("get_app_version")
        // Returns null when the success flag is false or missing. Missing text fields become empty
        // strings rather than null.
        if (!j.optBoolean("success", false)) return null
        return AppVersionInfo(
            versionCode = j.intish("version_code"),
            versionName = j.strOrNull("version_name") ?: "",
            apkUrl = j.strOrNull("apk_url") ?: "",
            notes = j.strOrNull("notes") ?: "",
        )
    }

    // ── тик / сообщения ─────────────────────────────────────────────────

    suspend fun tick(lastId: Long): TickResult {
        // No success flag is checked here. An error body without the arrays yields empty lists
        // instead of an exception, and each list that is missing from the body becomes empty on
        // its own.
        val j = getJson("chat_tick", mapOf("last_id" to lastId.toString()))
        val messages = j.optJSONArray("messages")?.let { arr ->
            (0 until arr.length()).map { ChatMessage.from(arr.getJSONObject(it)) }
        } ?: emptyList()
        val users = j.optJSONArray("users")?.let { arr ->
            (0 until arr.length()).map { OnlineUser.from(arr.getJSONObject(it)) }
        } ?: emptyList()
        val typing = j.optJSONArray("typing")?.let { arr ->
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                // A typing entry without a state counts as plain typing (TYPING_STATE_TYPING).
                TypingUser(
                    username = o.strOrNull("username") ?: "—",
                    tf2Class = o.strOrNull("tf2_class"),
                    state = o.strOrNull("state") ?: TYPING_STATE_TYPING,
                )
            }
        } ?: emptyList()
        // myMute stays null when the body has no "my_mute" object.
        val myMute = j.optJSONObject("my_mute")?.let {
            MuteInfo(
                until = it.strOrNull("until"),
                reason = it.strOrNull("reason"),
                permanent = it.boolish("permanent"),
            )
        }
        return TickResult(
            messages = messages,
            users = users,
            typing = typing,
            onlineCount = j.intish("online_count"),
            myMute = myMute,
            friendRequests = j.intish("friend_requests"),
            dmUnread = j.intish("dm_unread"),
        )
    }

    /**
     * Лента. При [beforeId] > 0 — сообщения старше него, иначе — после [lastId].
     * Второй элемент пары — есть ли ещё более старые сообщения.
     */
    suspend fun getMessages(lastId: Long = 0L, beforeId: Long = 0L): Pair<List<ChatMessage>, Boolean> {
        val params = hashMapOf<String, String>()
        // beforeId takes precedence. getMessages(lastId = 10) sends last_id=10, while
        // getMessages(lastId = 10, beforeId = 50) sends only before_id=50 and ignores lastId.
        if (beforeId > 0) params["before_id"] = beforeId.toString()
        else params["last_id"] = lastId.toString()
        val j = getJson("get_messages", params)
        val messages = j.optJSONArray("messages")?.let { a ->
            (0 until a.length()).map { ChatMessage.from(a.getJSONObject(it)) }
        } ?: emptyList()
        // A missing has_more_older flag is read as false, meaning there is nothing older to load.
        return messages to j.optBoolean("has_more_older", false)
    }

    suspend fun sendMessage(text: String, replyToId: Long?): SendResult {
        val fields = hashMapOf("message" to text)
        // reply_to_id is sent only for a non-null replyToId.
        if (replyToId != null) fields["reply_to_id"] = replyToId.toString()
        val j = postForm("send_message", fields)
        // On success the error is null. On failure the id is null and the error holds the server's
        // "message" text or a fixed fallback.
        return if (j.optBoolean("success", false)) {
            SendResult(j.longishOrNull("id"), null)
        } else {
            SendResult(null, j.strOrNull("message") ?: "Помилка відправки")
        }
    }

    /**
     * Returns the raw body, so the caller reads whatever fields it needs.
     */
    suspend fun react(messageId: Long, type: String): JSONObject =
        postForm("react_message", mapOf("message_id" to messageId.toString(), "reaction_type" to type))

    /**
     * A false or missing success flag gives false.
     */
    suspend fun deleteMessage(messageId: Long): Boolean =
        postForm("delete_message", mapOf("message_id" to messageId.toString()))
            .optBoolean("success", false)

    // ── справочники / стикеры ───────────────────────────────────────────

    suspend fun getIcons(): Map<String, String> {
        val j = getJson("get_icons")
        val out = hashMapOf<String, String>()
        // Each icon value is made absolute through resolveUrl, and keys for which strOrNull
        // returns null are skipped. A missing "icons" object yields an empty map.
        j.optJSONObject("icons")?.let { obj ->
            val keys = obj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                obj.strOrNull(k)?.let { out[k] = resolveUrl(it) }
            }
        }
        return out
    }

    suspend fun getStickers(): List<Sticker> {
        val j = getJson("get_stickers")
        // A missing "items" array yields an empty list. Missing filename and name fields become
        // empty strings.
        val arr = j.optJSONArray("items") ?: return emptyList()
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            Sticker(id = o.longish("id"), filename = o.strOrNull("filename") ?: "",
                name = o.strOrNull("name") ?: "")
        }
    }

    /**
     * The result is inverted compared with sendMessage: null means success, and a string is the
     * error text.
     */
    suspend fun sendSticker(stickerId: Long, replyToId: Long?, dmTo: String? = null): String? {
        val fields = hashMapOf("sticker_id" to stickerId.toString())
        if (replyToId != null) fields["reply_to_id"] = replyToId.toString()
        if (dmTo != null) fields["dm_to"] = dmTo
        val j = postForm("send_sticker", fields)
        return if (j.optBoolean("success", false)) null else (j.strOrNull("message") ?: "Помилка")
    }

    suspend fun setTyping(typing: Boolean, state: String = TYPING_STATE_TYPING, dmTo: String? = null) {
        runCatching {
            // The flag is sent as "1" or "0". dm_to is added only when it is non-blank, so a null
            // or blank peer sends the ping for the main chat.
            val fields = mutableMapOf("typing" to if (typing) "1" else "0", "state" to state)
            if (!dmTo.isNullOrBlank()) fields["dm_to"] = dmTo
            postForm("set_typing", fields)
        }
    }

    // set_typing states; "stop" clears the ping.
    const val TYPING_STATE_TYPING = "typing"
    const val TYPING_STATE_STICKER = "sticker"
    /**
     * dmTyping derives the typing flag from this value, so passing STOP sends typing=0 together
     * with state "stop".
     */
    const val TYPING_STATE_STOP = "stop"

    /** Typing ping in the DM with [peer]; TYPING_STATE_STOP clears it. */
    suspend fun dmTyping(peer: String, state: String = TYPING_STATE_TYPING) =
        setTyping(state != TYPING_STATE_STOP, state, peer)

    /** The same ping, naming what the peer sees (typing or picking a sticker). */
    suspend fun dmTypingState(peer: String, state: String) = dmTyping(peer, state)

    /** Загрузка картинки: multipart, поле "image". Можно с подписью. */
    suspend fun sendImage(
        jpeg: ByteArray,
        caption: String,
        replyToId: Long?,
        dmTo: String? = null,
    ): String = withContext(Dispatchers.IO) {
        // The file name is always "photo.jpg" and the content type is always image/jpeg, whatever
        // the bytes actually are. The caption is sent even when it is empty.
        val mb = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("message", caption)
            .addFormDataPart("image", "photo.jpg", jpeg.toRequestBody("image/jpeg".toMediaType()))
        if (replyToId != null) mb.addFormDataPart("reply_to_id", replyToId.toString())
        if (dmTo != null) mb.addFormDataPart("dm_to", dmTo)
        // Posts to the same send_message action as a plain text message, but builds its own
        // request because the body is multipart.
        val req = Request.Builder().url("$ENDPOINT?action=send_message")
            .header("User-Agent", UA).post(mb.build()).build()
        client.newCall(req).execute().use { res ->
            val j = JSONObject(res.body?.string().orEmpty().ifBlank { "{}" })
            // An empty string means success, so callers test for emptiness rather than null. This
            // differs from sendSticker, which returns null on success.
            if (j.optBoolean("success", false)) "" else (j.strOrNull("message") ?: "Помилка")
        }
    }

    /**
     * Any path starting with "http" is returned unchanged. For example, "img/a.png" and
     * "/img/a.png" both become BASE without its trailing slash + "/img/a.png".
     */
    fun resolveUrl(path: String): String =
        if (path.startsWith("http")) path else BASE.trimEnd('/') + (if (path.startsWith("/")) path else "/$path")

    // ── профили / друзья / ДМ ───────────────────────────────────────────

    suspend fun getProfile(username: String): Profile? {
        val j = getJson("get_user_profile", mapOf("username" to username))
        // Returns null when the success flag is false or the profile object is missing.
        if (!j.optBoolean("success", false)) return null
        val p = j.optJSONObject("profile") ?: return null
        // viewerIsAdmin comes from viewer_is_admin at the top level, not from the profile object.
        return Profile.from(p, viewerIsAdmin = j.optBoolean("viewer_is_admin", false))
    }

    suspend fun friendList(): FriendsData {
        val j = getJson("friend_list")
        // The local function reads one array from the same response. A missing key gives an empty
        // list, so each of the three lists can be empty on its own.
        fun users(key: String): List<FriendUser> {
            val a = j.optJSONArray(key) ?: return emptyList()
            return (0 until a.length()).map { FriendUser.from(a.getJSONObject(it)) }
        }
        return FriendsData(users("friends"), users("incoming"), users("outgoing"))
    }

    /**
     * The caller's action string is used directly as the backend action, with the username as its
     * only field.
     */
    suspend fun friendAction(action: String, username: String): JSONObject =
        postForm(action, mapOf("username" to username))

    suspend fun searchUsers(q: String): List<SearchUser> {
        val j = getJson("search_users", mapOf("q" to q))
        val arr = j.optJSONArray("users") ?: return emptyList()
        return (0 until arr.length()).map { SearchUser.from(arr.getJSONObject(it)) }
    }

    suspend fun setBirthday(day: Int, month: Int, year: Int): JSONObject =
        postForm("set_birthday", mapOf("day" to day.toString(), "month" to month.toString(),
            "year" to year.toString()))

    suspend fun dmConversations(): Pair<List<Conversation>, Int> {
        val j = getJson("dm_conversations")
        val conversations = j.optJSONArray("conversations")?.let { a ->
            (0 until a.length()).map { Conversation.from(a.getJSONObject(it)) }
        } ?: emptyList()
        // The unread total is read from the top level of the body and is independent of the list.
        return conversations to j.intish("total_unread")
    }

    suspend fun dmThread(username: String, lastId: Long = 0L): DmThread {
        val params = hashMapOf("with" to username)
        // dm_last_id is sent only when lastId is above 0, so the default of 0 requests the thread
        // without it.
        if (lastId > 0) params["dm_last_id"] = lastId.toString()
        val j = getJson("dm_thread", params)
        val messages = j.optJSONArray("messages")?.let { a ->
            (0 until a.length()).map { DmMessage.from(a.getJSONObject(it)) }
        } ?: emptyList()
        val peer = j.optJSONObject("peer")
        // When the body has no "peer" object, the requested username is kept, and the avatar and
        // class stay null.
        return DmThread(
            messages = messages,
            myUserId = j.longish("my_user_id"),
            peerLastRead = j.longish("peer_last_read"),
            peerUsername = peer?.strOrNull("username") ?: username,
            peerAvatar = peer?.strOrNull("steam_avatar"),
            peerClass = peer?.strOrNull("tf2_class"),
            peerTyping = j.boolish("peer_typing"),
            peerTypingState = j.strOrNull("peer_typing_state"),
        )
    }

    suspend fun dmThreadOlder(username: String, beforeId: Long): Pair<List<DmMessage>, Boolean> {
        val j = getJson("dm_thread_older", mapOf("with" to username, "before_id" to beforeId.toString()))
        val messages = j.optJSONArray("messages")?.let { a ->
            (0 until a.length()).map { DmMessage.from(a.getJSONObject(it)) }
        } ?: emptyList()
        // This endpoint reports older pages with "has_more", whereas get_messages uses
        // "has_more_older". A missing flag is read as false.
        return messages to j.optBoolean("has_more", false)
    }

    suspend fun dmSend(username: String, text: String, replyToId: Long?): SendResult {
        val fields = hashMapOf("username" to username, "message" to text)
        if (replyToId != null) fields["reply_to_id"] = replyToId.toString()
        val j = postForm("dm_send", fields)
        // Follows the same result shape as sendMessage: an id on success, or error text with a
        // fixed fallback.
        return if (j.optBoolean("success", false)) SendResult(j.longishOrNull("id"), null)
        else SendResult(null, j.strOrNull("message") ?: "Помилка")
    }

    suspend fun dmDelete(id: Long): Boolean =
        postForm("dm_delete", mapOf("id" to id.toString())).optBoolean("success", false)

    suspend fun dmEdit(id: Long, text: String): String? {
        val j = postForm("dm_edit", mapOf("id" to id.toString(), "message" to text))
        // null means the edit succeeded; otherwise the result is the server's text or a fixed
        // fallback.
        return if (j.optBoolean("success", false)) null else (j.strOrNull("message") ?: "Помилка")
    }

    // ── админ ────────────────────────────────────────────────────────────

    suspend fun adminMute(userId: Long, durationMinutes: Int, reason: String): JSONObject =
        postForm("admin_chat_mute",
            mapOf("user_id" to userId.toString(), "duration_minutes" to durationMinutes.toString(),
                "reason" to reason))

    /**
     * Returns true only when the body's success flag is true.
     */
    suspend fun adminUnmute(userId: Long): Boolean =
        postForm("admin_chat_unmute", mapOf("user_id" to userId.toString()))
            .optBoolean("success", false)

    suspend fun adminSetBadge(userId: Long, emoji: String, text: String, color: String): JSONObject =
        postForm("admin_set_badge", mapOf(
            "user_id" to userId.toString(), "badge_emoji" to emoji, "badge_text" to text, "badge_color" to color))

    suspend fun adminDeleteUser(userId: Long): Boolean =
        postForm("admin_delete_user", mapOf("user_id" to userId.toString()))
            .optBoolean("success", false)

    /** Голосовое сообщение: multipart, поле "voice" (bytes + mime+ext). */
    suspend fun sendVoice(bytes: ByteArray, mime: String, ext: String, replyToId: Long?): String =
        withContext(Dispatchers.IO) {
        // The file name is "voice." followed by ext, and the content type is taken from mime.
        // toMediaType throws IllegalArgumentException for a malformed mime string. Unlike
        // sendImage, no dm_to field is ever added.
        val mb = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("voice", "voice.$ext", bytes.toRequestBody(mime.toMediaType()))
        if (replyToId != null) mb.addFormDataPart("reply_to_id", replyToId.toString())
        val req = Request.Builder().url("$ENDPOINT?action=send_message")
            .header("User-Agent", UA).post(mb.build()).build()
        // The result follows the convention of sendImage: an empty string on success, error text
        // otherwise.
        client.newCall(req).execute().use { res ->
            val j = JSONObject(res.body?.string().orEmpty().ifBlank { "{}" })
            if (j.optBoolean("success", false)) "" else (j.strOrNull("message") ?: "Помилка")
        }
    }
}
