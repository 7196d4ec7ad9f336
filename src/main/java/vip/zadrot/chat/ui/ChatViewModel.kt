/*
 * Holds the state of the public chat screen and drives it from the server and a local Room cache.
 * Construction first seeds messages from the cache, then checks the session; once logged in, a
 * loop ticks the server every three seconds, merges each result into the Compose state list and
 * flushes queued sends. A send appends a pending bubble with a temporary negative id, which the
 * server's id replaces; a send that gets no response goes to the outbox, and later flushes find
 * its bubble by that stored id. An auth error from any send runs expireSession, which stops
 * polling, resets the state and wipes every cache.
 */
package vip.zadrot.chat.ui

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.zadrot.chat.ChatApp
import vip.zadrot.chat.data.AppVersionInfo
import vip.zadrot.chat.data.ChatApi
import vip.zadrot.chat.data.ChatMessage
import vip.zadrot.chat.data.MeUser
import vip.zadrot.chat.data.MuteInfo
import vip.zadrot.chat.data.OnlineUser
import vip.zadrot.chat.data.TickResult
import vip.zadrot.chat.data.TypingUser
import vip.zadrot.chat.data.compressImage
import vip.zadrot.chat.data.intish
import vip.zadrot.chat.data.strOrNull
import vip.zadrot.chat.data.db.ChatMessageDao
import vip.zadrot.chat.data.db.OutboxDao
import vip.zadrot.chat.data.db.OutboxEntity
import vip.zadrot.chat.data.db.toEntity
import vip.zadrot.chat.data.db.toModel

class ChatViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The Application must be a ChatApp, or this cast throws while the view model is built.
     */
    private val appCtx = app as ChatApp
    internal val chatDao: ChatMessageDao = appCtx.db.chatMessages()
    internal val outboxDao: OutboxDao = appCtx.db.outbox()

    /**
     * Seed, merge and outbox restore re-sort this list ascending by id after adding; send appends
     * its bubble without sorting.
     */
    val messages = mutableStateListOf<ChatMessage>()

    var onlineUsers by mutableStateOf<List<OnlineUser>>(emptyList()); private set
    var typing by mutableStateOf<List<TypingUser>>(emptyList()); private set
    var onlineCount by mutableStateOf(0); private set
    var friendRequests by mutableStateOf(0); private set
    var dmUnread by mutableStateOf(0); private set
    var me by mutableStateOf<MeUser?>(null); private set
    var mute by mutableStateOf<MuteInfo?>(null); private set

    /**
     * Stays CHECKING until the checkSession coroutine resolves.
     */
    var authState by mutableStateOf(AuthState.CHECKING); private set
    /**
     * Set by each loop tick, and cleared when a send gets no response.
     */
    var connected by mutableStateOf(true); private set

    var input by mutableStateOf(TextFieldValue("")); private set
    var replyTo by mutableStateOf<ChatMessage?>(null)
        internal set
    var sending by mutableStateOf(false)
        internal set
    var snackbar by mutableStateOf<String?>(null)
    /**
     * One-shot request: requestOpenDm sets it, ignoring blank names, and the UI clears it through
     * consumePendingDmOpen after acting on it.
     */
    var pendingDmOpen by mutableStateOf<String?>(null); private set
    fun requestOpenDm(username: String) { if (username.isNotBlank()) pendingDmOpen = username }
    fun consumePendingDmOpen() { pendingDmOpen = null }

    var loadingOlder by mutableStateOf(false)
        private set

    /**
     * Newest id shown; merge sets it to the highest confirmed id, send sets it to the new bubble's
     * negative temporary id, and seed fills it only while it is still zero.
     */
    var newestId by mutableStateOf(0L)
        private set

    /**
     * Seeding launches first so seedJob is set before checkSession can reach startPolling, which
     * joins it.
     */
    init {
        seedFromCache()
        checkSession()
    }

    /**
     * Ignored while a load is running, after the server reported no more history, or with nothing
     * shown to page back from.
     */
    fun loadOlder() {
        if (loadingOlder || !hasMoreOlder || messages.isEmpty()) return
        loadingOlder = true
        // The first element's id is the cursor sent as beforeId.
        val oldestId = messages.first().id
        viewModelScope.launch {
            // A failed request leaves hasMoreOlder as it was, so a later call asks again.
            val (older, more) = runCatching { ChatApi.getMessages(beforeId = oldestId) }
                .getOrNull() ?: (emptyList<ChatMessage>() to hasMoreOlder)
            if (older.isNotEmpty()) {
                // Already shown ids are skipped, so a page overlapping the list adds no
                // duplicates, while the whole page is still written to the cache.
                val existing = messages.map { it.id }.toHashSet()
                val fresh = older.filter { it.id !in existing }
                messages.addAll(0, fresh)
                cache(older)
            }
            hasMoreOlder = more
            loadingOlder = false
        }
    }

    // The first full tick waits for the seed, or a message deleted on the server meanwhile would be
    // seeded back after the window was reconciled.
    private var seedJob: Job? = null

    /**
     * Reads every cached row on the IO dispatcher, then adds only the ids not already in the list,
     * so it cannot duplicate messages that arrived first.
     */
    private fun seedFromCache() {
        seedJob = viewModelScope.launch {
            val cached = withContext(Dispatchers.IO) { chatDao.getAll() }
            if (cached.isEmpty()) return@launch
            val models = cached.map { it.toModel() }.sortedBy { it.id }
            val have = messages.map { it.id }.toHashSet()
            val toAdd = models.filter { it.id !in have }
            if (toAdd.isNotEmpty()) {
                messages.addAll(toAdd)
                if (messages.size > 1) messages.sortBy { it.id }
            }
            val cacheMax = models.maxOf { it.id }
            if (newestId == 0L) newestId = cacheMax
        }
    }

    // Drops confirmed messages inside the server's window that the server no longer returns.
    private fun reconcileChatWindow(serverMsgs: List<ChatMessage>) {
        if (serverMsgs.isEmpty()) return
        val serverIds = serverMsgs.map { it.id }.toHashSet()
        val minId = serverMsgs.minOf { it.id }
        val staleIds = messages
            .filter { !it.pending && it.id > 0L && it.id >= minId && it.id !in serverIds }
            .map { it.id }
            .toHashSet()
        if (staleIds.isEmpty()) return
        messages.removeAll { it.id in staleIds }
        // The Room delete runs on IO after the in-memory removal, and its failures are swallowed.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { chatDao.deleteByIds(staleIds.toList()) }
        }
    }

    /**
     * The Room tables are wiped asynchronously, so they may still hold data when this returns;
     * DecryptCache is cleared at once on the caller's thread.
     */
    private fun clearCaches() {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                appCtx.db.chatMessages().clear()
                appCtx.db.dmMessages().clear()
                appCtx.db.conversations().clear()
                appCtx.db.outbox().clear()
                appCtx.db.friends().clear()
                appCtx.db.profiles().clear()
            }
        }
        DecryptCache.clear()
    }

    /**
     * Only confirmed rows with positive ids are stored; pending bubbles live in the outbox. Each
     * write is followed by trimTo(500), and errors are swallowed.
     */
    private fun cache(msgs: List<ChatMessage>) {
        val persistable = msgs.filter { it.id > 0 && !it.pending }
        if (persistable.isEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                chatDao.upsertAll(persistable.map { it.toEntity() })
                chatDao.trimTo(500)
            }
        }
    }

    /**
     * Three outcomes: a user means logged in and polling; a null user clears the stored session;
     * an exception falls back to whatever session is stored locally.
     */
    fun checkSession() {
        authState = AuthState.CHECKING
        viewModelScope.launch {
            runCatching { ChatApi.checkAuth() }
                .onSuccess { user ->
                    if (user != null) {
                        onAuthenticated(user)
                        startPolling()
                    } else {
                        appCtx.session.clear()
                        authState = AuthState.LOGGED_OUT
                    }
                }
                .onFailure {
                    // Server unreachable: fall back to the stored session.
                    val cachedMe = appCtx.session.me
                    if (appCtx.session.hasSession() && cachedMe != null) {
                        onAuthenticated(cachedMe)
                        startPolling()
                    } else if (appCtx.session.hasSession()) {
                        authState = AuthState.LOGGED_IN
                        startPolling()
                    } else {
                        authState = AuthState.LOGGED_OUT
                    }
                }
        }
    }

    /**
     * me is set before restoreOutboxBubbles reads it, so rebuilt bubbles get the user's name,
     * class and admin flag. The ChatPoller cancel takes place on each authentication.
     */
    private fun onAuthenticated(user: MeUser) {
        me = user
        appCtx.session.myId = user.id
        authState = AuthState.LOGGED_IN
        vip.zadrot.chat.data.ChatPoller.cancel(appCtx)
        registerPush()
        checkAppUpdate()
        restoreOutboxBubbles()
        viewModelScope.launch { runCatching { ChatApi.refreshAfterLogin() } }
    }

    /**
     * Recreates a pending bubble for each queued chat outbox entry under its saved bubbleId, so
     * flushChatOutbox can later find and replace it; entries already shown are skipped.
     */
    private fun restoreOutboxBubbles() {
        viewModelScope.launch {
            val entries = withContext(Dispatchers.IO) { outboxDao.chatQueue() }
            if (entries.isEmpty()) return@launch
            val myNow = me
            var added = false
            for (e in entries) {
                if (messages.any { it.id == e.bubbleId }) continue
                messages.add(ChatMessage(
                    id = e.bubbleId, userId = myNow?.id ?: 0L, username = myNow?.username ?: "",
                    message = e.text,
                    createdAt = e.createdAt, isAdmin = myNow?.isAdmin ?: false,
                    replyToId = e.replyToId,
                    tf2Class = myNow?.tf2Class,
                    pending = true
                ))
                added = true
            }
            if (added && messages.size > 1) messages.sortBy { it.id }
        }
    }

    var updateInfo by mutableStateOf<AppVersionInfo?>(null)
    var latestVersion by mutableStateOf<AppVersionInfo?>(null); private set

    /**
     * latestVersion is stored whenever the request succeeds, but updateInfo, which dismissUpdate
     * clears, is set only when versionCode exceeds 18 and the APK URL is not blank.
     */
    private fun checkAppUpdate() {
        viewModelScope.launch {
            val info = runCatching { ChatApi.getAppVersion() }.getOrNull() ?: return@launch
            latestVersion = info
            if (info.versionCode > 18 && info.apkUrl.isNotBlank()) {
                updateInfo = info
            }
        }
    }

    fun dismissUpdate() { updateInfo = null }

    /**
     * runCatching covers a throw from getInstance; the token arrives later through the listener
     * and is sent in its own coroutine, with errors ignored.
     */
    private fun registerPush() {
        runCatching {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                viewModelScope.launch { runCatching { ChatApi.registerPushToken(token) } }
            }
        }
    }

    /**
     * Seeds the session from the WebView cookies, then verifies them with the server before
     * switching accounts.
     */
    fun onSteamLoginResult(cookieHeader: String?) {
        appCtx.session.seedFromWebView(cookieHeader)
        viewModelScope.launch {
            val user = runCatching { ChatApi.checkAuth() }.getOrNull()
            if (user != null) {
                // Resetting lastId makes the next tick a full-window fetch, and clearing messages
                // and caches keeps the previous account's data out of view.
                lastId = 0L
                messages.clear()
                clearCaches()
                onAuthenticated(user)
                startPolling()
            } else {
                snackbar = "Не вдалося увійти. Спробуй ще раз."
                authState = AuthState.LOGGED_OUT
            }
        }
    }

    /**
     * Non-null while the loop runs; stopPolling nulls it so startPolling can start a new loop.
     */
    private var pollJob: Job? = null
    /**
     * Highest confirmed id merged so far; zero asks the server for its whole window.
     */
    private var lastId = 0L
    private var lastTypingSent = 0L

    /**
     * Calling this again while a loop runs does nothing.
     */
    fun startPolling() {
        if (pollJob != null) return
        pollJob = viewModelScope.launch {
            // Waits for the cache seed so the first full tick reconciles against the seeded
            // messages.
            seedJob?.join()
            while (isActive) {
                // A tick from zero returns the full window, which is used to reconcile the cache.
                val full = lastId == 0L
                // Any exception counts as a failed tick: connected turns false and the loop
                // retries after the same 3000 ms delay.
                val r = runCatching { ChatApi.tick(lastId) }.getOrNull()
                if (r != null) {
                    connected = true
                    merge(r)
                    if (full) reconcileChatWindow(r.messages)
                    // Queued sends are retried only after a tick succeeds, when the server is
                    // known to be reachable.
                    flushChatOutbox()
                } else {
                    connected = false
                }
                delay(3000)
            }
        }
    }

    fun stopPolling() { pollJob?.cancel(); pollJob = null }

    /**
     * One-off tick outside the loop; it neither updates connected nor reconciles nor flushes, and
     * it may overlap a loop tick, which merge tolerates because it matches messages by id.
     */
    internal fun pollNow() {
        viewModelScope.launch {
            val r = runCatching { ChatApi.tick(lastId) }.getOrNull()
            if (r != null) merge(r)
        }
    }

    /**
     * For each incoming message: a matching pending bubble is replaced, a matching confirmed one
     * is left unchanged, and an unknown id is appended. Presence, typing, mute and counter fields
     * are overwritten on every tick, even without messages.
     */
    private fun merge(r: TickResult) {
        if (r.messages.isNotEmpty()) {
            var changed = false
            for (m in r.messages) {
                val i = messages.indexOfFirst { it.id == m.id }
                if (i >= 0) {
                    if (messages[i].pending) { messages[i] = m; changed = true }
                } else {
                    messages.add(m)
                    changed = true
                }
            }
            if (changed) {
                if (messages.size > 1) messages.sortBy { it.id }
                // Example: lastId 100 and a tick bringing 101 and 102 give realMax 102, so lastId
                // becomes 102 and the next tick asks for newer ids; with no confirmed messages it
                // falls back to lastId.
                val realMax = messages.filter { !it.pending && it.id > 0 }.maxOfOrNull { it.id } ?: lastId
                if (realMax > lastId) lastId = realMax
                newestId = realMax
                appCtx.session.lastNotifiedId = realMax
                cache(r.messages)
            }
        }
        onlineUsers  = r.users
        typing = r.typing
        onlineCount  = r.onlineCount
        mute         = r.myMute
        friendRequests = r.friendRequests
        dmUnread     = r.dmUnread
    }

    /**
     * Local wall-clock time, used as createdAt for pending bubbles and outbox entries.
     */
    private fun nowStamp(): String =
        java.time.LocalDateTime.now()
            .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

    /**
     * Throttles typing notices to one per 3000 ms: keystrokes at 0, 1500 and 3500 ms send at 0 and
     * 3500. Since lastTypingSent starts at zero, the first non-blank input always sends.
     */
    fun onInputChange(v: TextFieldValue) {
        input = v
        val now = System.currentTimeMillis()
        if (v.text.isNotBlank() && now - lastTypingSent > 3000) {
            lastTypingSent = now
            viewModelScope.launch { ChatApi.setTyping(true) }
        }
    }

    fun setReply(m: ChatMessage?) { replyTo = m }

    // The markup rules live in TextFormatting, shared with the DM composer.
    fun applyFormat(type: String) { input = TextFormatting.applyFormat(input, type) }

    fun insertText(insert: String) { input = TextFormatting.insertText(input, insert) }

    fun selectedText(): String = TextFormatting.selectedText(input)

    fun applyLink(url: String) { input = TextFormatting.applyLink(input, url) }

    fun mentionQuery(): String? {
        val cur = input
        if (cur.selection.start != cur.selection.end) return null
        val text = cur.text
        val cursor = cur.selection.start
        if (cursor < 0 || cursor > text.length) return null
        val prefix = text.substring(0, cursor)
        val at = prefix.lastIndexOf('@')
        if (at < 0) return null
        val preceded = at == 0 || prefix[at - 1].isWhitespace()
        if (!preceded) return null
        val frag = prefix.substring(at + 1)
        if (frag.length > 30 || frag.any { it.isWhitespace() }) return null
        return frag
    }

    fun applyMention(username: String) {
        val cur = input
        val text = cur.text
        val cursor = cur.selection.start
        val prefix = text.substring(0, cursor)
        val at = prefix.lastIndexOf('@')
        if (at < 0) return
        val insert = "@$username "
        val newText = text.substring(0, at) + insert + text.substring(cursor)
        if (newText.length > 500) return
        val newSel = at + insert.length
        input = cur.copy(text = newText, selection = TextRange(newSel, newSel))
    }

    /**
     * The reply and user are captured before the input and reply are cleared, so the coroutine and
     * the bubble use the values that were shown when the user pressed send.
     */
    fun send() {
        val text = input.text.trim()
        if (text.isEmpty() || sending) return
        val myNow = me
        val reply = replyTo
        sending = true
        // Pending bubbles use a negative temporary id until the server assigns one.
        val tmpId = -System.currentTimeMillis()
        messages.add(ChatMessage(
            id = tmpId, userId = myNow?.id ?: 0L, username = myNow?.username ?: "",
            message = text,
            createdAt = nowStamp(),
            replyToId = reply?.id, replyMessage = reply?.message,
            tf2Class = myNow?.tf2Class, replyUsername = reply?.username,
            replyIsImage = reply?.isImage ?: false, replyIsVoice = reply?.isVoice ?: false,
            replyHasSticker = reply?.stickerId != null, isAdmin = myNow?.isAdmin ?: false,
            pending = true
        ))
        newestId = tmpId
        input = TextFieldValue(""); replyTo = null
        viewModelScope.launch {
            ChatApi.setTyping(false)
            // No response queues the text in the outbox and keeps the bubble pending; a server
            // error removes the bubble and restores the input and reply unless it is an auth
            // error; a positive id renames the bubble.
            val resp = runCatching { ChatApi.sendMessage(text, reply?.id) }.getOrNull()
            sending = false
            if (resp == null) {
                connected = false
                val entry = OutboxEntity(
                    kind = "chat", text = text, bubbleId = tmpId,
                    replyToId = reply?.id, createdAt = nowStamp()
                )
                launch(Dispatchers.IO) { outboxDao.insert(entry) }
                snackbar = "Немає звʼязку — надішлеться автоматично"
                return@launch
            }
            resp.error?.let {
                messages.removeAll { m -> m.id == tmpId }
                if (!handleAuthError(it)) { input = TextFieldValue(text); replyTo = reply; snackbar = it }
                return@launch
            }
            resp.id?.takeIf { it > 0L }?.let { id ->
                val tmpIdx = messages.indexOfFirst { m -> m.id == tmpId }
                // A tick may already have merged the confirmed copy under the real id; then the
                // temporary bubble is dropped instead of renamed, so the message isn't shown
                // twice.
                val dupe = messages.any { m -> m.id == id && !m.pending }
                when {
                    dupe -> messages.removeAll { m -> m.id == tmpId }
                    tmpIdx >= 0 -> messages[tmpIdx] = messages[tmpIdx].copy(id = id)
                }
            }
            pollNow()
        }
    }

    /**
     * Keeps two flushes from sending the same queue; it is raised only once a non-empty queue has
     * been read.
     */
    private var flushingOutbox = false

    private fun flushChatOutbox() {
        if (flushingOutbox) return
        viewModelScope.launch {
            val queue = withContext(Dispatchers.IO) { outboxDao.chatQueue() }
            if (queue.isEmpty()) return@launch
            flushingOutbox = true
            // Entries go out in queue order, and the first one with no response stops the pass,
            // leaving it and the rest for the next tick. Any answered entry leaves the outbox,
            // whether it succeeded or failed.
            for (e in queue) {
                val resp = runCatching { ChatApi.sendMessage(e.text, e.replyToId) }.getOrNull()
                if (resp == null) break
                withContext(Dispatchers.IO) { outboxDao.delete(e.localId) }
                val bubbleIdx = messages.indexOfFirst { m -> m.id == e.bubbleId }
                when {
                    resp.error != null -> {
                        messages.removeAll { m -> m.id == e.bubbleId }
                        if (!handleAuthError(resp.error)) snackbar = resp.error
                    }
                    resp.id != null && resp.id > 0 -> {
                        val dupe = messages.any { m -> m.id == resp.id && !m.pending }
                        when {
                            dupe -> messages.removeAll { m -> m.id == e.bubbleId }
                            bubbleIdx >= 0 -> messages[bubbleIdx] = messages[bubbleIdx].copy(id = resp.id)
                        }
                    }
                    else -> messages.removeAll { m -> m.id == e.bubbleId }
                }
            }
            flushingOutbox = false
            pollNow()
        }
    }

    var stickers by mutableStateOf<List<vip.zadrot.chat.data.Sticker>>(emptyList()); private set

    private var stickersLoaded = false
    /**
     * Only a successful load sets stickersLoaded, so a failed one is retried on the next call.
     */
    fun loadStickers() {
        if (stickersLoaded) return
        viewModelScope.launch {
            val s = runCatching { ChatApi.getStickers() }.getOrNull()
            if (s != null) { stickers = s; stickersLoaded = true }
        }
    }

    /**
     * Uses the same sending flag as text sends, so only one send of any kind runs at a time; the
     * reply id is captured before the coroutine starts.
     */
    fun sendSticker(stickerId: Long) {
        if (sending) return
        sending = true
        val reply = replyTo
        viewModelScope.launch { sendStickerAndFinish(stickerId, reply?.id) }
    }

    /**
     * The caption comes from the current input, which is cleared only after the upload succeeds.
     */
    fun sendImage(uri: Uri) {
        if (sending) return
        sending = true
        val caption = input.text.trim()
        val reply = replyTo
        viewModelScope.launch {
            val bytes = compressImage(appCtx, uri)
            if (bytes == null) {
                sending = false
                snackbar = "Не вдалося обробити зображення"
                return@launch
            }
            val err = ChatApi.sendImage(bytes, caption, reply?.id)
            sending = false
            // ChatApi answers "" on success, else the error text.
            if (err.isEmpty()) {
                input = TextFieldValue(""); replyTo = null
                pollNow()
            } else if (!handleAuthError(err)) snackbar = err
        }
    }

    /**
     * Same guard and reply capture as sendSticker; the audio bytes and type go to
     * sendVoiceAndFinish.
     */
    fun sendVoice(bytes: ByteArray, mime: String, ext: String) {
        if (sending) return
        sending = true
        val reply = replyTo
        viewModelScope.launch { sendVoiceAndFinish(bytes, mime, ext, reply?.id) }
    }

    /**
     * Returns true and expires the session when the error text contains the fixed login word,
     * compared ignoring case; callers then skip their own snackbar, because expireSession sets
     * one.
     */
    internal fun handleAuthError(err: String?): Boolean {
        if (err != null && err.contains("увійти", ignoreCase = true)) {
            expireSession(); return true
        }
        return false
    }

    /**
     * Resetting lastId and newestId to zero makes the next login start from a full-window tick.
     */
    private fun expireSession() {
        stopPolling()
        vip.zadrot.chat.data.ChatPoller.cancel(appCtx)
        appCtx.session.clear()
        messages.clear()
        onlineUsers = emptyList()
        typing = emptyList()
        onlineCount = 0
        me = null
        lastId = 0L
        newestId = 0L
        mute = null
        clearCaches()
        authState = AuthState.LOGGED_OUT
        snackbar = "Сесія завершилась. Увійди ще раз."
    }

    /**
     * Starts true and becomes false only when a loadOlder response reports no more history.
     */
    var hasMoreOlder by mutableStateOf(true)
        private set

    /**
     * The counts come from the response JSON and are applied only when success is true; the
     * updated message is written back to the cache.
     */
    fun react(m: ChatMessage, type: String) {
        viewModelScope.launch {
            val resp = runCatching { ChatApi.react(m.id, type) }.getOrNull()
                ?: return@launch
            if (resp.optBoolean("success", false)) {
                val i = messages.indexOfFirst { it.id == m.id }
                if (i >= 0) {
                    messages[i] = messages[i].copy(
                        likes         = intish(resp, "likes_count"),
                        dislikes      = intish(resp, "dislikes_count"),
                        myReaction    = strOrNull(resp, "my_reaction")
                    )
                    cache(listOf(messages[i]))
                }
            }
        }
    }

    /**
     * The message leaves the list only when the server confirms the delete; failures leave it in
     * place.
     */
    fun delete(m: ChatMessage) {
        viewModelScope.launch {
            val ok = runCatching { ChatApi.deleteMessage(m.id) }.getOrDefault(false)
            if (ok) messages.removeAll { it.id == m.id }
        }
    }

    /**
     * False while me is null; otherwise admins may delete any message and users only their own.
     */
    fun canDelete(m: ChatMessage): Boolean =
        me?.let { it.isAdmin || m.userId == it.id } == true

    /**
     * Polling stops at once, while the local reset waits until the server logout call returns.
     */
    fun logout() {
        stopPolling()
        vip.zadrot.chat.data.ChatPoller.cancel(appCtx)
        viewModelScope.launch {
            ChatApi.logout()
            messages.clear()
            onlineUsers = emptyList()
            typing = emptyList()
            onlineCount = 0
            me = null
            lastId = 0L
            newestId = 0L
            mute = null
            clearCaches()
            authState = AuthState.LOGGED_OUT
        }
    }

    /**
     * Stops the polling loop when the view model is cleared.
     */
    override fun onCleared() { stopPolling(); super.onCleared() }
}
