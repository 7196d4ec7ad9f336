/*
 * Checks the data layer's rules directly, with no screens involved. It covers the lenient JSON
 * readers on one object, the in-memory Room DAOs for chat, friends, conversations and profiles,
 * and SessionManager's cookie store. The Room test runs its steps against one database, so each
 * later assertion sees the writes made before it.
 */
package vip.zadrot.chat

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vip.zadrot.chat.data.ChatApi
import vip.zadrot.chat.data.ChatMessage
import vip.zadrot.chat.data.Conversation
import vip.zadrot.chat.data.FriendUser
import vip.zadrot.chat.data.FriendsData
import vip.zadrot.chat.data.Profile
import vip.zadrot.chat.data.SessionManager
import vip.zadrot.chat.data.boolish
import vip.zadrot.chat.data.db.AppDatabase
import vip.zadrot.chat.data.db.toEntities
import vip.zadrot.chat.data.db.toEntity
import vip.zadrot.chat.data.db.toFriendsData
import vip.zadrot.chat.data.db.toModel
import vip.zadrot.chat.data.intish
import vip.zadrot.chat.data.intishOrNull
import vip.zadrot.chat.data.longish
import vip.zadrot.chat.data.longishOrNull
import vip.zadrot.chat.data.strOrNull

/** The rules the jobs rest on: the JSON readers, the Room cache's DAOs and the session's cookies. */
@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    /**
     * Robolectric supplies the application context, which both the in-memory database and
     * SessionManager are built on.
     */
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun jsonReadersTakeLooseValues() {
        // The same key reads differently per reader: "f" holds 2.9 and "sf" holds " 7.5 " with
        // spaces, while "word", "nul" and the absent "missing" cover the failure cases.
        val o = JSONObject("""{"s1":"1","n1":1,"t":true,"st":"TRUE","z":"0","f":2.9,"sf":" 7.5 ",
            "word":"abc","nul":null,"id":42}""")
        // "0" reads false, while any other number such as 2.9 reads true. "TRUE" matches
        // regardless of case, and unreadable, null or absent keys give false.
        assertEquals(listOf(true, true, true, true, false, true, false, false, false),
            listOf("s1", "n1", "t", "st", "z", "f", "word", "nul", "missing").map { o.boolish(it) })
        // Fractions are cut toward zero, so 2.9 gives 2 and the trimmed " 7.5 " gives 7. A true
        // boolean gives 1, and anything unreadable gives null.
        assertEquals(listOf(1L, 1L, 1L, 0L, 2L, 7L, null, null, null),
            listOf("s1", "n1", "t", "z", "f", "sf", "word", "nul", "missing").map { o.longishOrNull(it) })
        // The non-null readers fall back to 0 where their OrNull versions give null.
        assertEquals(listOf(0L, 0L, 0), listOf(o.longish("word"), o.longish("missing"), o.intish("nul").toLong()))
        assertEquals(42, o.intishOrNull("id"))
        // strOrNull turns numbers and booleans into text and gives null for a JSON null as well as
        // for an absent key.
        assertEquals(listOf("42", "true", "abc", null, null), listOf("id", "t", "word", "nul", "missing").map { o.strOrNull(it) })
    }

    /**
     * The fixed timestamp and user fields keep rows differing only by id and text.
     */
    private fun msg(id: Long, text: String) = ChatMessage(id = id, userId = 1, username = "u", message = text,
        createdAt = "2024-01-01 10:00:00", replyToId = null, tf2Class = null, isAdmin = false).toEntity()

    private fun friend(name: String) = FriendUser(name, "scout", null, null, null, null, null, null, true)

    private fun conv(name: String, unread: Int) = Conversation(name, null, null, false, "привіт", false, null, unread)

    @Test
    fun roomCacheRules() = runBlocking {
        // allowMainThreadQueries lets the DAO calls run on the test's own thread. The finally
        // block closes the database even when an assertion fails.
        val db = Room.inMemoryDatabaseBuilder(ctx, AppDatabase::class.java).allowMainThreadQueries().build()
        try {
            val chat = db.chatMessages()
            chat.upsertAll((1L..5L).map { msg(it, "m$it") })
            // An upsert with an existing id replaces that row's text rather than adding a second
            // row.
            chat.upsertAll(listOf(msg(3, "змінено")))
            // With ids 1 to 5, trimTo(3) keeps the three highest ids, 3, 4 and 5.
            chat.trimTo(3)
            assertEquals(listOf(3L to "змінено", 4L to "m4", 5L to "m5"), chat.getAll().map { it.id to it.message })
            // Deleting an id that is absent, 99, is ignored without error.
            chat.deleteByIds(listOf(4L, 99L))
            assertEquals(listOf(5L, 3L), chat.recentDesc(10).map { it.id })

            val friends = db.friends()
            friends.replaceAll(FriendsData(listOf(friend("a"), friend("b")), listOf(friend("c")), emptyList()).toEntities())
            val fresh = FriendsData(listOf(friend("b"), friend("a")), emptyList(), listOf(friend("d")))
            // replaceAll drops rows missing from the new data, such as "c". The equality below
            // also requires the new order, b before a, to come back.
            friends.replaceAll(fresh.toEntities())
            assertEquals(fresh, friends.all().toFriendsData())

            val convs = db.conversations()
            // toEntity(i) stores each conversation's list position, so all() returns them in the
            // order given, not by name.
            convs.replaceAll(listOf(conv("x", 1), conv("y", 0)).mapIndexed { i, c -> c.toEntity(i) })
            val now = listOf(conv("z", 2), conv("x", 0))
            // The second replace removes "y" and carries x's unread count from 1 down to 0.
            convs.replaceAll(now.mapIndexed { i, c -> c.toEntity(i) })
            assertEquals(now, convs.all().map { it.toModel() })

            val profiles = db.profiles()
            // Numbers sent as strings, such as "7", "3600" and "12", must parse the same as real
            // numbers.
            val p = Profile.from(JSONObject("""{"id":"7","username":"medic_main","tf2_class":"medic","is_online":1,
                "playtime_seconds":"3600","message_count":5,"friend_status":"friends","birth_day":3,"birth_month":"12"}"""), true)
            profiles.upsert(p.toEntity())
            assertEquals(p, profiles.get("medic_main")?.toModel())
            // A null birthDay overwrites the stored 3 instead of keeping it.
            profiles.upsert(p.copy(messageCount = 6, birthDay = null).toEntity())
            assertEquals(p.copy(messageCount = 6, birthDay = null), profiles.get("medic_main")?.toModel())
            assertNull(profiles.get("nobody"))
        } finally { db.close() }
    }

    @Test
    fun sessionCookieRules() {
        val url = "${ChatApi.BASE}chat_backend.php".toHttpUrl()
        val s = SessionManager(ctx)
        // With no PHPSESSID there is no session. The piece "junk" has no '=' and does not appear
        // among the cookies expected below.
        s.seedFromWebView("theme=dark; junk")
        assertFalse(s.hasSession())
        s.seedFromWebView("PHPSESSID=abc123; lang=uk")
        assertTrue(s.hasSession())
        // Cookies from both seeds are kept together, so theme=dark survives the second call.
        assertEquals(setOf("theme=dark", "PHPSESSID=abc123", "lang=uk"),
            s.loadForRequest(url).map { "${it.name}=${it.value}" }.toSet())
        assertTrue(SessionManager(ctx).hasSession())   // kept across a restart
        s.clear()
        assertFalse(s.hasSession())
        assertEquals(emptyList<Any>(), s.loadForRequest(url))
        // clear also wipes what a new SessionManager would load.
        assertFalse(SessionManager(ctx).hasSession())
    }
}
