package vip.zadrot.chat

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Job 1: the app starts, checks the session and shows sign-in or the chat. Also the README's start command. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Test
    fun withoutSessionShowsSignIn() = withApp { _, d ->
        d.launch().waitFor("Увійти через Steam")
        d.screenshot(File(System.getProperty("screenshot") ?: "target/start.png"))
    }

    @Test
    fun withSessionShowsChatFromServer() = withApp { stub, d ->
        d.signedIn(stub, "tester").waitFor("ZADROT Чат")
        stub.call(stub.login("admin"), "send_message", "message" to "привіт з сервера")
        d.waitFor("привіт з сервера")
    }
}
