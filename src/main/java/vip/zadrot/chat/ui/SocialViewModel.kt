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
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.zadrot.chat.ChatApp
import vip.zadrot.chat.data.ChatApi
import vip.zadrot.chat.data.ChatApi.TYPING_STATE_STICKER
import vip.zadrot.chat.data.ChatApi.TYPING_STATE_STOP
import vip.zadrot.chat.data.ChatApi.TYPING_STATE_TYPING
import vip.zadrot.chat.data.Conversation
import vip.zadrot.chat.data.DmMessage
import vip.zadrot.chat.data.FriendsData
import vip.zadrot.chat.data.Profile
import vip.zadrot.chat.data.SearchUser
import vip.zadrot.chat.data.Sticker
import vip.zadrot.chat.data.compressImage
import vip.zadrot.chat.data.db.OutboxEntity
import vip.zadrot.chat.data.db.toEntities
import vip.zadrot.chat.data.db.toEntity
import vip.zadrot.chat.data.db.toFriendsData
import vip.zadrot.chat.data.db.toModel
import vip.zadrot.chat.data.strOrNull

/**
 * Live social tabs: profile viewer, friends, user search, and DMs.
 */
class SocialViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The Application must be ChatApp; any other type fails this cast on construction.
     */
    private val appCtx = app as ChatApp
    internal val dmDao = appCtx.db.dmMessages()
    internal val convDao = appCtx.db.conversations()
    // Shared pending-send outbox; DM entries are peer-scoped.
    internal val outboxDao = appCtx.db.outbox()
    internal val friendDao = appCtx.db.friends()
    internal val profileDao = appCtx.db.profiles()

    var snackbar by mutableStateOf<String?>(null)

    // ── Profile viewer ──────────────────────────────────────────
    var profile by mutableStateOf<Profile?>(null); private set
    var profileLoading by mutableStateOf(false); private set
    var actionBusy by mutableStateOf(false); private set

    fun openProfile(username: String) {
        profile = null; profileLoading = true
        viewModelScope.launch {
            // Stale-while-revalidate: paint the cached profile first so it opens instantly offline.
            val cached = withContext(Dispatchers.IO) { profileDao.get(username)?.toModel() }
            // The cache is painted only if nothing else has set the profile meanwhile.
            if (cached != null && profile == null) profile = cached
            val fresh = runCatching { ChatApi.getProfile(username) }.getOrNull()
            if (fresh != null) {
                profile = fresh
                withContext(Dispatchers.IO) { profileDao.upsert(fresh.toEntity()) }
            } else if (profile == null) {
                snackbar = "Не вдалося завантажити профіль"
            }
            profileLoading = false
        }
    }
    fun closeProfile() { profile = null }

    fun saveBirthday(day: Int, month: Int, year: Int) {
        if (actionBusy) return
        actionBusy = true
        viewModelScope.launch {
            val r = runCatching { ChatApi.setBirthday(day, month, year) }.getOrNull()
            actionBusy = false
            if (r?.optBoolean("success", false) == true) {
                snackbar = "Дату збережено"
                // Reopening refetches the profile so the saved date is shown as the server stores
                // it.
                profile?.let { openProfile(it.username) }
            } else snackbar = r?.let { strOrNull(it, "message") } ?: "Не вдалося зберегти дату"
        }
    }

    // ── Friends ─────────────────────────────────────────────────
    var friends by mutableStateOf<FriendsData?>(null); private set
    var friendsLoading by mutableStateOf(false); private set

    fun loadFriends() {
        friendsLoading = true
        viewModelScope.launch {
            // Paint the cached friends/requests now, refresh from the server in the background.
            if (friends == null) {
                val cached = withContext(Dispatchers.IO) { friendDao.all() }
                // The second null check skips the cache if a server result landed during the IO
                // read.
                if (cached.isNotEmpty() && friends == null) friends = cached.toFriendsData()
            }
            runCatching { ChatApi.friendList() }.getOrNull()?.let {
                friends = it
                withContext(Dispatchers.IO) { friendDao.replaceAll(it.toEntities()) }
            }
            friendsLoading = false
        }
    }

    // ── User search ─────────────────────────────────────────────
    var searchQuery by mutableStateOf(""); private set
    var searchResults by mutableStateOf<List<SearchUser>>(emptyList()); private set
    var searching by mutableStateOf(false); private set
    private var searchJob: Job? = null

    fun onSearchQueryChange(q: String) {
        searchQuery = q
        searchJob?.cancel()
        // A query shorter than two characters after trimming clears the results without any
        // request.
        if (q.trim().length < 2) { searchResults = emptyList(); searching = false; return }
        searching = true
        searchJob = viewModelScope.launch {
            // A 300 ms debounce. Each keystroke cancels the previous job, so only the last pause
            // sends a request.
            delay(300)
            val res = runCatching { ChatApi.searchUsers(q.trim()) }.getOrNull() ?: emptyList()
            // runCatching also swallows cancellation, so this check stops a cancelled search from
            // overwriting newer results.
            if (isActive) { searchResults = res; searching = false }
        }
    }

    fun clearSearch() {
        searchJob?.cancel()
        searchQuery = ""; searchResults = emptyList(); searching = false
    }

    fun friendAction(action: String, username: String) {
        if (actionBusy) return
        actionBusy = true
        viewModelScope.launch {
            val r = runCatching { ChatApi.friendAction(action, username) }.getOrNull()
            actionBusy = false
            if (r != null && r.optBoolean("success", false)) {
                val status = strOrNull(r, "status")
                profile?.let { if (it.username == username && status != null) profile = it.copy(friendStatus = status) }
                // Patch the matching search result's status in place so the row updates.
                if (searchResults.isNotEmpty()) {
                    // A friend_add without a server status is shown as pending_out. Any action
                    // other than add or accept resets the status to none.
                    val newStatus = when (action) {
                        "friend_add" -> status ?: "pending_out"
                        "friend_accept" -> "friends"
                        else -> "none"
                    }
                    searchResults = searchResults.map {
                        if (it.username == username) it.copy(friendStatus = newStatus) else it
                    }
                }
                // The friends list is refreshed only if that tab was already loaded.
                if (friends != null) loadFriends()
            } else snackbar = r?.let { strOrNull(it, "message") } ?: "Не вдалося виконати дію"
        }
    }

    // The friends screen's row actions, under the backend's action names.
    fun respondRequest(username: String, accept: Boolean) =
        friendAction(if (accept) "friend_accept" else "friend_decline", username)
    fun cancelRequest(username: String) = friendAction("friend_cancel", username)
    fun addFriend(username: String) = friendAction("friend_add", username)

    enum class FriendStatus { FRIEND, INCOMING, OUTGOING, NONE }

    /** Where [username] stands with me, read from the loaded friends lists (NONE before they load). */
    fun statusBetween(username: String): FriendStatus {
        val f = friends ?: return FriendStatus.NONE
        return when {
            f.friends.any { it.username == username } -> FriendStatus.FRIEND
            f.incoming.any { it.username == username } -> FriendStatus.INCOMING
            f.outgoing.any { it.username == username } -> FriendStatus.OUTGOING
            else -> FriendStatus.NONE
        }
    }

    // ── DM conversations list ───────────────────────────────────
    var conversations by mutableStateOf<List<Conversation>>(emptyList()); private set
    var conversationsLoading by mutableStateOf(false); private set

    fun loadConversations() {
        conversationsLoading = true
        viewModelScope.launch {
            // Paint the cached inbox now (works offline), then refresh from the server in the background.
            if (conversations.isEmpty()) {
                val cached = withContext(Dispatchers.IO) { loadCachedConversations() }
                if (cached.isNotEmpty() && conversations.isEmpty()) conversations = cached
            }
            runCatching { ChatApi.dmConversations().first }.getOrNull()?.let {
                conversations = it
                withContext(Dispatchers.IO) { replaceConversations(it) }
                // A successful inbox fetch is taken as a sign of connectivity.
                flushDmOutbox() // back on the inbox ⇒ likely online — drain any queued DMs
            }
            conversationsLoading = false
        }
    }

    // ── DM thread + polling ─────────────────────────────────────
    val dmMessages = mutableStateListOf<DmMessage>()
    var dmPeer by mutableStateOf(""); private set
    var dmPeerAvatar by mutableStateOf<String?>(null); private set
    var dmMyUserId by mutableStateOf(0L); private set
    var dmPeerLastRead by mutableStateOf(0L); private set
    var dmInput by mutableStateOf(TextFieldValue("")); internal set
    var dmSending by mutableStateOf(false); internal set
    var dmReplyTo by mutableStateOf<DmMessage?>(null); internal set
    var dmEditing by mutableStateOf<DmMessage?>(null); internal set
    var dmNewestId by mutableStateOf(0L); private set
    var dmPeerTyping by mutableStateOf(false); private set
    var dmPeerTypingState by mutableStateOf<String?>(null); private set

    private var dmLastId = 0L

    /** Whether older pages may exist for the open thread (scroll-up pagination). */
    var dmHasMoreOlder by mutableStateOf(false); private set
    var dmLoadingOlder by mutableStateOf(false); private set

    private var dmJob: Job? = null
    private var lastDmTypingSent = 0L

    fun openDm(username: String) {
        // Stopping first matters: the old poll can no longer merge into the list cleared below,
        // and the typing-stop call captures dmPeer before it is reassigned, so it reaches the
        // previous peer.
        stopDmPolling()
        dmMessages.clear(); dmLastId = 0L; dmNewestId = 0L
        dmPeerTyping = false; dmPeerTypingState = null
        dmHasMoreOlder = false; dmLoadingOlder = false
        dmPeer = username
        dmPeerAvatar = null; dmReplyTo = null; dmEditing = null; dmInput = TextFieldValue("")
        dmMyUserId = appCtx.session.myId
        // Paint the cached avatar now; the live peerAvatar from the poll wins when it lands.
        restoreDmPeerAvatar(username)
        // Paint the cached thread first, then poll from lastId — offline DM history that survives a restart.
        seedDmFromCache(username)
        // Re-add this peer's pending (unsent) outbox messages so an unsent DM reappears as "sending…".
        restoreDmOutbox(username)
        startDmPolling()
    }

    /** Paints the cached peer avatar once at chat open (cache-first), without blocking or clobbering a fresher live one. */
    private fun restoreDmPeerAvatar(peer: String) {
        viewModelScope.launch {
            // This skips the cache read when a live avatar already arrived or the thread changed.
            if (dmPeerAvatar != null || dmPeer != peer) return@launch // a live value already landed
            val cached = withContext(Dispatchers.IO) { resolveDmPeerAvatar(this@SocialViewModel, peer) }
            if (cached != null && dmPeerAvatar == null && dmPeer == peer) dmPeerAvatar = cached
        }
    }

    /**
     * Drops messages the server no longer returned within the synced window (`id >= oldest`) from the
     * open thread and from the cache.
     */
    private fun reconcileDmWindow(serverMsgs: List<DmMessage>) {
        if (serverMsgs.isEmpty()) return
        val serverIds = serverMsgs.mapTo(HashSet()) { it.id }
        val oldestSynced = serverMsgs.minOf { it.id }
        // Only confirmed server rows are eligible, and only inside the window the server just
        // returned. For example, if the server returns ids 120..170 without 150, local 150 is
        // dropped, local 100 is kept, and pending drafts are kept.
        val deleted = dmMessages.filter { !it.pending && it.id > 0 && it.id >= oldestSynced && it.id !in serverIds }
        if (deleted.isEmpty()) return
        val ids = deleted.mapTo(HashSet()) { it.id }
        dmMessages.removeAll { it.id in ids }
        viewModelScope.launch(Dispatchers.IO) { deleteDmMessages(this@SocialViewModel, ids) }
    }

    /**
     * On opening a thread, re-append this peer's pending outbox messages that aren't already in the live
     * window (e.g. sent earlier this session then the screen was reopened) so an unsent DM stays visible.
     */
    private fun restoreDmOutbox(peer: String) {
        viewModelScope.launch {
            val queued = withContext(Dispatchers.IO) { outboxDao.dmQueueFor(peer) }
            // The thread may have switched during the IO read; stale rows must not land in another
            // peer's list.
            if (queued.isEmpty() || dmPeer != peer) return@launch
            var added = false
            for (e in queued) {
                // Dedupe is by bubbleId, so a draft still in the list from this session is not
                // added twice.
                if (dmMessages.any { it.id == e.bubbleId }) continue
                dmMessages.add(DmMessage(e.bubbleId, dmMyUserId, e.text, e.createdAt, null, false, null, false,
                    null, null, "", null, null, null, "app", true))
                added = true
            }
            // Re-sorting keeps dmMessages in ascending id order, which merges and pagination rely
            // on, with the pending rows last in the order written (DmOutboxOrder).
            if (added && dmMessages.size > 1) dmMessages.sortWith(DmOutboxOrder)
        }
    }

    private var flushingDm = false

    /**
     * Drains the queued DMs once the API is reachable. Swaps the temp bubble of the open thread for the
     * real one on success; drops + toasts any hard server error.
     */
    private fun flushDmOutbox() {
        // Guards against two drains re-sending the same queued entries; it is set before the read,
        // so a drain started meanwhile returns here.
        if (flushingDm) return
        flushingDm = true
        viewModelScope.launch {
            val entries = withContext(Dispatchers.IO) { outboxDao.dmQueue() }
            if (entries.isEmpty()) { flushingDm = false; return@launch }
            for (e in entries) {
                val peer = e.peer ?: continue
                val res = runCatching { ChatApi.dmSend(peer, e.text, e.replyToId) }.getOrNull()
                    ?: break // still offline — stop
                // The entry is removed for both a success and a returned error, since the server
                // has answered either way.
                withContext(Dispatchers.IO) { outboxDao.delete(e.localId) }
                // For a thread that is not open, its bubble only exists in that thread's UI; a
                // refusal is still shown.
                if (dmPeer != peer) { res.error?.let { snackbar = it }; continue }
                val bi = dmMessages.indexOfFirst { it.id == e.bubbleId }
                if (res.error == null) {
                    val newId = res.id
                    if (newId != null && newId > 0) {
                        // Our own dm_send arrives back via the poll; if it already merged (bubble real),
                        // drop the temp to avoid a duplicate row, else swap temp → real.
                        val alreadyReal = dmMessages.any { it.id == newId && !it.pending }
                        if (alreadyReal) { if (bi >= 0) dmMessages.removeAt(bi) }
                        else if (bi >= 0) dmMessages[bi] = dmMessages[bi].copy(id = newId)
                    } else if (bi >= 0) dmMessages.removeAt(bi)
                } else {
                    // Server hard-rejected — drop the dead temp bubble and surface the error.
                    if (bi >= 0) dmMessages.removeAt(bi)
                    snackbar = res.error
                }
            }
            flushingDm = false
            // Pull the thread so our real sends reconcile right away, not on the next poll.
            if (dmPeer.isNotBlank()) fetchDmNew()
        }
    }

    /**
     * Cache-first: show the locally-cached DM window for [peer] immediately (works offline), then let
     * the poll (`dmLastId = 0`) reconcile against the server.
     */
    private fun seedDmFromCache(peer: String) {
        viewModelScope.launch {
            val cached = withContext(Dispatchers.IO) { dmDao.recentForPeer(peer, 50) }
            // Same stale-thread check as the outbox restore.
            if (cached.isEmpty() || dmPeer != peer) return@launch // thread changed while reading
            val mapped = cached.map { it.toModel() }.sortedBy { it.id }
            val known = dmMessages.mapTo(HashSet()) { it.id }
            val add = mapped.filter { it.id !in known }
            if (add.isNotEmpty()) {
                dmMessages.addAll(add)
                if (dmMessages.size > 1) dmMessages.sortWith(DmOutboxOrder)
            }
            val maxId = mapped.maxOf { it.id }
            // The cache only sets the newest id if no poll has set it yet.
            if (dmNewestId == 0L) dmNewestId = maxId
            if (mapped.size >= 50) dmHasMoreOlder = true // a full cached window implies more on the server
        }
    }

    /** Best-effort persist of freshly-fetched DM messages so the window is ready offline later. */
    private fun cacheDm(peer: String, msgs: List<DmMessage>) {
        // Only confirmed server rows are persisted. Temp drafts live in the outbox instead.
        val real = msgs.filter { it.id > 0 && !it.pending }
        if (real.isEmpty() || peer.isBlank()) return
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                dmDao.upsertAll(real.map { it.toEntity(peer) })
                // The per-peer cache is capped at 500 rows after each write.
                dmDao.trimPeer(peer, 500)
            }
        }
    }

    fun startDmPolling() {
        // This keeps a single poller, and never starts one without a peer.
        if (dmJob != null || dmPeer.isBlank()) return
        dmJob = viewModelScope.launch {
            var tick = 0
            while (isActive) {
                // Captured before the call, because mergeDmMessages advances dmLastId and would
                // hide that this was the full-window load.
                val fromCold = dmLastId == 0L
                val r = runCatching { ChatApi.dmThread(dmPeer, dmLastId) }.getOrNull()
                if (r != null) {
                    dmMyUserId = r.myUserId
                    dmPeerTyping = r.peerTyping
                    dmPeerTypingState = r.peerTypingState
                    dmPeerLastRead = r.peerLastRead
                    r.peerAvatar?.let { dmPeerAvatar = it }
                    mergeDmMessages(r.messages)
                    if (fromCold) {
                        // Initial load → reconcile + pagination baseline.
                        dmHasMoreOlder = r.messages.size >= 50
                        reconcileDmWindow(r.messages)
                    }
                    flushDmOutbox() // a poll succeeding ⇒ likely back online — drain any queued DMs
                }
                tick++
                // Every 10 polls, refetch the window so server-side changes reconcile.
                if (tick % 10 == 0 && dmLastId > 0L) {
                    runCatching { ChatApi.dmThread(dmPeer, 0) }.getOrNull()
                        ?.let { mergeDmMessages(it.messages); reconcileDmWindow(it.messages) }
                }
                delay(3000)
            }
        }
    }

    fun stopDmPolling(scope: CoroutineScope = viewModelScope) {
        dmJob?.cancel(); dmJob = null
        // Tell the peer the typing stopped so they don't wait out their typing TTL on an abrupt leave.
        val peer = dmPeer
        scope.launch { runCatching { ChatApi.dmTyping(peer, TYPING_STATE_STOP) } }
    }

    /** Loads the next (older) page of the open thread and prepends it. */
    fun loadOlderDm() {
        // There is no request while one is in flight, after the server reported the end, or on an
        // empty thread.
        if (dmLoadingOlder || !dmHasMoreOlder || dmMessages.isEmpty()) return
        dmLoadingOlder = true
        val peer = dmPeer
        // dmMessages is kept sorted ascending by id with drafts last (DmOutboxOrder), so first()
        // holds the lowest server id, used as the page cursor.
        val oldest = dmMessages.first().id
        viewModelScope.launch {
            // A failed request keeps dmHasMoreOlder, so a later call asks again.
            val (older, hasMore) = runCatching { ChatApi.dmThreadOlder(peer, oldest) }
                .getOrElse { dmLoadingOlder = false; return@launch }
            // The thread may have switched meanwhile (openDm reset the paging); the page is the old peer's.
            if (dmPeer != peer) return@launch
            if (older.isNotEmpty()) {
                val known = dmMessages.mapTo(HashSet()) { it.id }
                val before = older.filter { it.id !in known }
                // Inserted at index 0 without re-sorting; rows already present are filtered out so
                // overlapping pages don't duplicate.
                dmMessages.addAll(0, before) // older page sits above the current window
                cacheDm(peer, older)
            }
            // An empty page ends pagination even if the server claims more.
            dmHasMoreOlder = hasMore && older.isNotEmpty()
            dmLoadingOlder = false
        }
    }

    /** Updates the composer and, at most every 3.5 s, tells the peer we're typing. */
    fun onDmInput(v: TextFieldValue) {
        dmInput = v
        val now = System.currentTimeMillis()
        // Blank input never sends a typing ping. Otherwise pings go out at most once per 3.5 s,
        // e.g. keystrokes at 0 s, 2 s and 4 s send at 0 s and 4 s only.
        if (v.text.isNotBlank() && now - lastDmTypingSent > 3500L) {
            lastDmTypingSent = now
            val peer = dmPeer
            viewModelScope.launch { runCatching { ChatApi.dmTyping(peer); ChatApi.dmTypingState(peer, TYPING_STATE_TYPING) } }
        }
    }

    /** Styled-text helpers — format / link / insert against [dmInput]. */
    fun dmApplyFormat(type: String) { dmInput = TextFormatting.applyFormat(dmInput, type) }
    fun dmApplyLink(url: String) { dmInput = TextFormatting.applyLink(dmInput, url) }
    fun dmInsert(text: String) { dmInput = TextFormatting.insertText(dmInput, text) }
    /** Selected text of [dmInput]. */
    fun dmSelectedText(): String? = TextFormatting.selectedText(dmInput)

    /** Tells the peer we're picking a sticker. */
    fun dmTypingSticker() {
        // Stamping the time here keeps a text-typing ping from firing right after the sticker one.
        lastDmTypingSent = System.currentTimeMillis()
        val peer = dmPeer
        viewModelScope.launch { runCatching { ChatApi.dmTyping(peer, TYPING_STATE_STICKER); ChatApi.dmTypingState(peer, TYPING_STATE_STICKER) } }
    }

    fun setDmReply(m: DmMessage?) { dmReplyTo = m }

    fun startDmEdit(m: DmMessage) {
        dmEditing = m; dmReplyTo = null
        dmInput = TextFieldValue(m.message, TextRange(m.message.length))
    }

    fun cancelDmEdit() { dmEditing = null; dmInput = TextFieldValue("") }

    /** Pulls only the delta (`dmLastId`) into the open thread. */
    internal suspend fun fetchDmNew() {
        val peer = dmPeer
        val r = runCatching { ChatApi.dmThread(peer, dmLastId) }.getOrNull() ?: return
        // Another thread opened while the call was in flight: these rows are the old peer's.
        if (dmPeer != peer) return
        mergeDmMessages(r.messages)
        dmPeerLastRead = r.peerLastRead
    }

    /**
     * Merges server messages into [dmMessages] by id; a confirmed server row replaces a pending one.
     * Advances [dmLastId] to the newest real id, sets dmNewestId and persists to the local cache.
     */
    private fun mergeDmMessages(incoming: List<DmMessage>) {
        if (incoming.isEmpty()) return
        var changed = false
        for (m in incoming) {
            val idx = dmMessages.indexOfFirst { it.id == m.id }
            when {
                // A matching confirmed row is left untouched; only pending rows are replaced and
                // unknown ids appended.
                idx >= 0 && dmMessages[idx].pending -> { dmMessages[idx] = m; changed = true }
                idx < 0 -> { dmMessages.add(m); changed = true }
            }
        }
        if (changed) {
            if (dmMessages.size > 1) dmMessages.sortWith(DmOutboxOrder)
            // If only pending or temp rows remain, this falls back to dmLastId. The check below
            // keeps dmLastId from ever moving backwards.
            val newest = dmMessages.filter { !it.pending && it.id > 0 }.maxOfOrNull { it.id } ?: dmLastId
            if (newest > dmLastId) dmLastId = newest
            dmNewestId = newest
            cacheDm(dmPeer, incoming)
        }
    }

    private fun dmNowStamp(): String =
        LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

    /**
     * Sends the composed DM (or saves an edit). A temp bubble with a negative id appears at once and is
     * replaced by the server row on success; on a network failure the text is queued to the peer-scoped
     * outbox for a later retry; a hard server error drops the bubble and restores the composer.
     */
    fun dmSend() {
        val text = dmInput.text.trim()
        // Blank input, an in-flight send or no open thread is a no-op.
        if (text.isBlank() || dmSending || dmPeer.isBlank()) return
        val editing = dmEditing
        val replyTo = dmReplyTo
        dmSending = true
        // Edits get no temp bubble. The composer clears at once, and the local copy changes only
        // after the call succeeds.
        if (editing != null) {
            dmInput = TextFieldValue("")
            // SendDmEdit.kt handles the answer; a call that throws gives the edited text back, still
            // in edit mode, to save again once online.
            viewModelScope.launch {
                runCatching { sendDmEdit(editing, text) }.onFailure {
                    dmSending = false; dmInput = TextFieldValue(text, TextRange(text.length))
                    snackbar = "Немає звʼязку — зміни не збережено"
                }
            }
            return
        }
        // A negative id can never equal a server id, which are positive. The cache, the pagination
        // and the reconcile filters all skip ids of zero or less, so the draft stays local until
        // it is swapped.
        val tempId = -System.currentTimeMillis()
        val draft = DmMessage(tempId, dmMyUserId, text, dmNowStamp(), null, false, null, false, null, null, "", null,
            replyTo?.username, replyTo?.message, "app", true)
        // The draft is appended as the newest row so the UI can follow it.
        dmMessages.add(draft); dmNewestId = tempId
        dmInput = TextFieldValue("")
        dmReplyTo = null
        val peer = dmPeer
        viewModelScope.launch {
            val result = runCatching { ChatApi.dmSend(peer, text, replyTo?.id) }
            dmSending = false
            // There are three outcomes. A reply with no error is a success. A thrown call is
            // treated as offline and queued. A reply carrying an error is a hard rejection.
            if (result.isSuccess && result.getOrThrow().error == null) {
                val newId = result.getOrThrow().id
                if (newId != null && newId > 0) {
                    val tempIdx = dmMessages.indexOfFirst { it.id == tempId }
                    // The server row already arrived via the poll (real, de-duped) — drop the temp to
                    // avoid a duplicate; otherwise swap the temp id for the real one in place.
                    if (dmMessages.any { it.id == newId && !it.pending }) {
                        if (tempIdx >= 0) dmMessages.removeAt(tempIdx)
                    } else if (tempIdx >= 0) {
                        dmMessages[tempIdx] = dmMessages[tempIdx].copy(id = newId)
                    }
                }
                // Pulls the delta so the real row and read state arrive without waiting for the
                // next poll.
                fetchDmNew()
            } else if (result.isFailure) {
                // Offline — keep the bubble as "sending…" and queue the text to the outbox; the
                // poll flushes it when connectivity returns.
                val entry = OutboxEntity(kind = "dm", peer = peer, bubbleId = tempId,
                    text = text, replyToId = replyTo?.id, createdAt = dmNowStamp())
                // The insert runs as a child on IO so the snackbar below shows without waiting on
                // the database.
                launch(Dispatchers.IO) { outboxDao.insert(entry) }
                snackbar = "Немає звʼязку — надішлеться автоматично"
            } else {
                // Server hard error: drop the dead temp bubble and restore composer state.
                val tempIdx = dmMessages.indexOfFirst { it.id == tempId }
                if (tempIdx >= 0) dmMessages.removeAt(tempIdx)
                // Text and reply target are restored so the user can retry or edit after a
                // rejection.
                dmInput = TextFieldValue(text); dmReplyTo = replyTo
                snackbar = result.getOrThrow().error
            }
        }
    }

    /**
     * Sends an image as a DM: compresses and uploads it, then pulls the thread for the server row.
     * A failure is shown in the snackbar.
     */
    fun dmSendImage(uri: Uri) {
        if (dmSending || dmPeer.isBlank()) return
        dmSending = true
        val replyId = dmReplyTo?.id
        val peer = dmPeer
        viewModelScope.launch {
            val bytes = compressImage(getApplication(), uri)
            // dmSending is reset on this early exit too, or the composer would stay locked.
            if (bytes == null) { dmSending = false; snackbar = "Не вдалося обробити зображення"; return@launch }
            val err = ChatApi.sendImage(bytes, "", replyId, peer)
            dmSending = false
            // ChatApi answers "" on success, else the error text.
            if (err.isEmpty()) { dmReplyTo = null; fetchDmNew() } else snackbar = err
        }
    }

    /** Deletes one DM message and drops it from the open thread. */
    fun dmDelete(m: DmMessage) {
        viewModelScope.launch {
            if (runCatching { ChatApi.dmDelete(m.id) }.isSuccess) dmMessages.removeAll { it.id == m.id }
        }
    }

    /** The thread's delete (DeleteDm.kt: the server first, then the list and the cache). */
    fun deleteDm(m: DmMessage) {
        viewModelScope.launch { runCatching { deleteDm(this, m) }.onFailure { snackbar = "Не вдалося видалити" } }
    }

    /** Sends a pending DM again now: its text waits in the outbox, so this drains it. */
    fun dmRetry(m: DmMessage) { if (m.pending) flushDmOutbox() }

    // ── Stickers ────────────────────────────────────────────────
    var stickers by mutableStateOf<List<Sticker>>(emptyList()); private set

    /**
     * Loads the stickers catalogue once (lazy; backs the sticker picker). A failed fetch leaves it empty
     * and retries on the next call.
     */
    fun loadStickers() {
        // The flag is set only after a successful fetch, so a failed load retries on the next
        // call.
        if (stickersLoaded) return
        viewModelScope.launch { runCatching { ChatApi.getStickers() }.getOrNull()?.let { stickers = it; stickersLoaded = true } }
    }
    private var stickersLoaded = false

    fun dmSendSticker(stickerId: Long) {
        if (dmSending || dmPeer.isBlank()) return
        dmSending = true
        val peer = dmPeer
        val replyId = dmReplyTo?.id
        viewModelScope.launch {
            val err = ChatApi.sendSticker(stickerId, replyId, peer)
            dmSending = false
            if (err == null) { dmReplyTo = null; fetchDmNew() } else snackbar = err
        }
    }

    // ── Admin actions ───────────────────────────────────────────
    fun adminMute(userId: Long, minutes: Int, reason: String) {
        if (actionBusy) return
        actionBusy = true
        viewModelScope.launch {
            val r = runCatching { ChatApi.adminMute(userId, minutes, reason) }.getOrNull()
            actionBusy = false
            if (r?.optBoolean("success", false) == true) {
                snackbar = "Заглушено"
                profile?.let { if (it.id == userId) profile = it.copy(isMuted = true, mutedUntil = strOrNull(r, "until")) }
            } else snackbar = r?.let { strOrNull(it, "message") } ?: "Помилка муту"
        }
    }

    fun adminUnmute(userId: Long) {
        if (actionBusy) return
        actionBusy = true
        viewModelScope.launch {
            // A failed call gives null, which counts as not ok.
            val ok = runCatching { ChatApi.adminUnmute(userId) }.getOrNull() == true
            actionBusy = false
            if (ok) {
                snackbar = "Розглушено"
                profile?.let { if (it.id == userId) profile = it.copy(isMuted = false, mutedUntil = null) }
            } else snackbar = "Помилка"
        }
    }

    fun adminSetBadge(userId: Long, emoji: String, text: String, color: String) {
        if (actionBusy) return
        actionBusy = true
        viewModelScope.launch {
            val r = runCatching { ChatApi.adminSetBadge(userId, emoji, text, color) }.getOrNull()
            actionBusy = false
            if (r?.optBoolean("success", false) == true) {
                snackbar = "Бейдж оновлено"
                profile?.let { p ->
                    if (p.id == userId) profile = p.copy(
                        badgeEmoji = emoji.ifBlank { null }, badgeText = text.ifBlank { null },
                        badgeColor = color.ifBlank { null },
                    )
                }
            } else snackbar = r?.let { strOrNull(it, "message") } ?: "Помилка"
        }
    }

    fun adminDeleteUser(userId: Long, onDeleted: () -> Unit) {
        if (actionBusy) return
        actionBusy = true
        viewModelScope.launch {
            val ok = runCatching { ChatApi.adminDeleteUser(userId) }.getOrNull() == true
            actionBusy = false
            if (ok) {
                snackbar = "Користувача видалено"
                // The profile is cleared before the callback, so the caller never sees the deleted
                // user.
                profile = null
                onDeleted()
            } else snackbar = "Помилка видалення"
        }
    }

    override fun onCleared() {
        // viewModelScope is already cancelled here, so the typing stop goes out on a scope of its own.
        stopDmPolling(CoroutineScope(Dispatchers.IO))
        super.onCleared()
    }
}
