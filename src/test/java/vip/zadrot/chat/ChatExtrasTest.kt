/*
 * Drives the running app under Robolectric against a local stub server to check the chat's extra
 * features. These are who is typing and who is online in the header, an admin mute banner that
 * locks the composer, the about dialog and update banner, the unread badge when scrolled up, and
 * icons served by the stub. Every test but one runs inside withApp, which hands it a stub and an
 * AppDriver. The stub acts for other users through login and call, while the driver waits for and
 * taps on-screen text. The update test needs an edited seed, so it opens its own Stub and
 * AppDriver.
 */
package vip.zadrot.chat

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import vip.zadrot.chat.data.IconRepo

/** Jobs 17-19: online list and typing, mute/update banners, about dialog, unread badge, custom icons. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatExtrasTest {
    @Test
    fun headerShowsWhoTypesAndOpensOnlineList() = withApp { stub, d ->
        d.signedIn(stub, "tester").waitFor("Привіт усім")
        // Each login returns a separate session, and calls made with it act as that user while the
        // screen stays signed in as tester.
        val medic = stub.login("medic_main")
        val admin = stub.login("admin")
        stub.call(medic, "set_typing", "typing" to "1")
        // With one typer the header uses the single-name form; the second typer switches it to the
        // joined form awaited next.
        d.waitFor("medic_main пише…")
        stub.call(admin, "set_typing", "typing" to "1")
        d.waitFor("medic_main і admin пишуть…")
        // Once both stop typing the header falls back to the online count, which is 3 here:
        // tester, medic_main and admin.
        stub.call(medic, "set_typing", "typing" to "0")
        stub.call(admin, "set_typing", "typing" to "0")
        d.waitFor("онлайн: 3")

        d.tap("ZADROT Чат").waitFor("🟢 Онлайн: 3")
        assertTrue(d.has("tester") && d.has("admin") && d.has("medic_main"))
    }

    @Test
    fun adminMuteShowsBannerWithReasonAndLocksComposer() = withApp { stub, d ->
        d.signedIn(stub, "tester").waitFor("Привіт усім")
        val admin = stub.login("admin")
        // admin_chat_mute addresses users by id, so tester's id is read from check_auth in a fresh
        // tester session.
        val me = stub.call(stub.login("tester"), "check_auth").getJSONObject("user").getString("id")
        // The banner awaited next treats a duration of 0 minutes as a mute with no end and quotes
        // the reason.
        stub.call(admin, "admin_chat_mute", "user_id" to me, "duration_minutes" to "0", "reason" to "спам")
        d.waitFor("🔇 Тебе заглушено назавжди: спам. Писати не можна.").waitFor("Мовчанка")
        stub.call(admin, "admin_chat_unmute", "user_id" to me)
        // The normal placeholder coming back shows the composer unlocked without a restart.
        d.waitFor("Повідомлення…")
        assertFalse(d.has("Тебе заглушено"))
    }

    @Test
    fun aboutDialogShowsInstalledAndServerVersionWithoutUpdateBanner() = withApp { stub, d ->
        d.signedIn(stub, "tester").waitFor("Привіт усім")
        d.tap("⋮").tap("Про застосунок").waitFor("Версія 2.7").waitFor("Остання версія: 2.7")
        // The server's version_code (18) is the installed one: no update offered.
        assertFalse(d.has("Вийшла нова версія"))
    }

    @Test
    fun newerServerVersionShowsUpdateBannerThatOpensTheApk() {
        // A seed like the stub's own with a newer build, so get_app_version offers an update.
        val seed = JSONObject(File("stubs/seed.json").readText())
        // The bumped version_code is what makes the app offer an update; apk_url is relative and
        // is resolved against the stub's base, as the assertion below expects.
        seed.getJSONObject("app_version").put("version_code", 19).put("version_name", "2.8")
            .put("apk_url", "/downloads/chat-2.8.apk")
        val file = File.createTempFile("seed", ".json").apply { writeText(seed.toString()); deleteOnExit() }
        // use closes the stub and the driver even when an assertion throws.
        Stub("--seed", file.path).use { stub ->
            AppDriver().use { d ->
                d.signedIn(stub, "tester").waitFor("Вийшла нова версія 2.8").idle(800)  // the banner slides in
                d.tap("Вийшла нова версія 2.8")
                // The first start is the notification permission request.
                val opened = generateSequence { shadowOf(d.app).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
                assertEquals("${stub.base}downloads/chat-2.8.apk", opened.dataString)
            }
        }
    }

    @Test
    fun scrolledUpShowsUnreadBadgeAndButtonBackToBottom() = withApp { stub, d ->
        val admin = stub.login("admin")
        // Twenty older messages make the list long enough to scroll away from the bottom.
        repeat(20) { stub.call(admin, "send_message", "message" to "старе $it") }
        d.signedIn(stub, "tester").waitFor("старе 19")
        assertFalse(d.has("К новым сообщениям"))
        // The first node exposing ScrollToIndex is taken as the message list; index 0 jumps to the
        // oldest item without a swipe.
        val list = d.nodes().map { it.second }.first { SemanticsActions.ScrollToIndex in it.config }
        list.config[SemanticsActions.ScrollToIndex].action!!.invoke(0)
        d.waitFor("К новым сообщениям")

        stub.call(admin, "send_message", "message" to "нове 1")
        stub.call(admin, "send_message", "message" to "нове 2")
        // exact matching keeps texts such as "старе 2" from passing as the badge.
        d.waitUntil(what = "unread badge 2") { d.findOrNull("2", exact = true) != null }
        d.tap("К новым сообщениям")
        d.waitUntil(what = "back at the bottom") { !d.has("К новым сообщениям") }
        assertTrue(d.has("нове 2"))
    }

    @Test
    fun customIconsFromServerReplaceClassEmoji() = withApp { stub, d ->
        d.signedIn(stub, "tester").waitFor("Привіт усім")
        // This stub's port names its icons, so a map left from an earlier run can't pass.
        d.waitUntil(what = "icons from this server") { IconRepo.url("class_medic") == "${stub.base}icons/class_medic.png" }
        d.waitFor("class_medic").waitFor("class_soldier")
        assertFalse("the medic's fallback emoji", d.has("💊"))
        assertEquals("${stub.base}icons/logo.png", IconRepo.url("logo"))
        // Kept for the next cold start.
        val cached = d.app.getSharedPreferences("zadrot_icons", Context.MODE_PRIVATE).getString("icons_json", "")
        assertTrue(cached!!.contains("class_scout"))
    }
}
