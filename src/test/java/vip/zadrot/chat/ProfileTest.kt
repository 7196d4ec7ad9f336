package vip.zadrot.chat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 20: the profile view opened from the chat, its friend, birthday and admin actions. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp") // the admin card fits above the snackbars
class ProfileTest {
    /** A tap on a name in the chat opens the profile; friend actions patch its status; it is cached. */
    @Test
    fun nameOpensProfileWithFriendActionsAndCache() = withApp { stub, d ->
        val medic = stub.login("medic_main")
        d.signedIn(stub, "tester").waitFor("Привіт усім").idle(1500) // the list settles: a tap would only stop its scroll
        d.tap("medic_main", exact = true).waitFor("15 год 0 хв")
        d.tap("Додати в друзі").waitFor("Запит у друзі надіслано")
        assertEquals("tester", stub.call(medic, "friend_list").getJSONArray("incoming").getJSONObject(0).getString("username"))
        d.tap("Скасувати запит").waitFor("Додати в друзі")
        assertEquals(0, stub.call(medic, "friend_list").getJSONArray("incoming").length())

        stub.call(medic, "friend_add", "username" to "tester")
        d.tap("Написати").waitFor("Сообщение")
        // Back from the thread the profile is fetched again and shows the new request.
        pressBack(d)
        d.tap("Прийняти").waitFor("✓ Ви друзі")
        assertEquals("friends", stub.call(medic, "get_user_profile", "username" to "tester")
            .getJSONObject("profile").getString("friend_status"))

        // Offline, the profile opens from the `profiles` cache.
        pressBack(d)
        System.setProperty("chat.base", "http://127.0.0.1:1/")
        d.idle(1500)
        d.tap("medic_main", exact = true).waitFor("15 год 0 хв")
        System.setProperty("chat.base", stub.base)
    }

    /** Own profile: no friend actions, the birthday is set once and then its section is gone. */
    @Test
    fun ownProfileSetsBirthdayOnce() = withApp { stub, d ->
        d.signedIn(stub, "tester").waitFor("онлайн: 1")
        d.tap("ZADROT Чат").tap("tester", exact = true).waitFor("Час у грі")
        assertFalse(d.has("Додати в друзі"))
        d.tap("січень", exact = true).tap("травень", exact = true).tap("Зберегти")
        d.waitFor("Ти вказуєш 1 травня 2000.").tap("Підтвердити")
        d.waitFor("1 травня 2000")
        d.waitUntil(what = "birthday section to hide") { !d.has("Зберегти") && !d.has("лише один раз") }
        val again = stub.call(stub.login("tester"), "set_birthday", "day" to "2", "month" to "3", "year" to "2001")
        assertFalse(again.getBoolean("success"))
    }

    /** Admin viewer: mute and unmute, badge (a bad colour is refused, then a good one), delete user. */
    @Test
    fun adminMutesBadgesAndDeletes() = withApp { stub, d ->
        val medic = stub.login("medic_main")
        d.signedIn(stub, "admin").waitFor("Привіт усім").idle(1500)
        d.tap("medic_main", exact = true).waitFor("Адміністрування")
        d.type("30", "Хвилин").type("спам", "Причина")
        d.tap("Заглушити")
        d.waitFor("🔇 Заглушено до")
        assertFalse(stub.call(medic, "send_message", "message" to "можна?").getBoolean("success"))
        d.tap("Розглушити").waitFor("Заглушити")
        assertFalse(d.has("🔇"))
        assertTrue(stub.call(medic, "send_message", "message" to "дякую").getBoolean("success"))

        d.tap("Бейдж").waitFor("Бейдж для medic_main")
        d.type("red", "Цвет").tap("Сохранить").waitFor("#RRGGBB")
        d.tap("Бейдж").type("Хірург", "Текст").tap("Сохранить").waitFor("Хірург")
        assertEquals("Хірург", stub.call(medic, "get_user_profile", "username" to "medic_main")
            .getJSONObject("profile").getString("badge_text"))

        d.tap("Видалити користувача").waitFor("Видалити medic_main?").tap("Підтвердити")
        d.waitFor("ZADROT Чат")
        assertFalse(stub.call(medic, "check_auth").optBoolean("success", false))
    }
}
