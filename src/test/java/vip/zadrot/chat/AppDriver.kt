package vip.zadrot.chat

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** Starts the stub backend on a free port (with extra [args], e.g. "--seed", file) and points the app's base-URL setting at it. */
class Stub(vararg args: String) : AutoCloseable {
    private val proc: Process = ProcessBuilder("python3", "stubs/chat_backend.py", "0", "--quiet", *args)
        .redirectError(ProcessBuilder.Redirect.DISCARD).start()
    val port: Int = proc.inputStream.bufferedReader().readLine()!!.substringAfter("listening on ").trim().toInt()
    val base = "http://127.0.0.1:$port/"

    init { System.setProperty("chat.base", base) }

    /** The session cookie the stub's sign-in stand-in hands to [name], as a Cookie header. */
    fun login(name: String): String {
        val c = URL("${base}chat_backend.php?action=steam_login&return=%2F&name=$name").openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        return c.getHeaderField("Set-Cookie").substringBefore(';').also { c.disconnect() }
    }

    /** One backend call as another user (cookie), for a second person in a test. */
    fun call(cookie: String, action: String, vararg form: Pair<String, String>): org.json.JSONObject {
        val c = URL("${base}chat_backend.php?action=$action").openConnection() as HttpURLConnection
        c.setRequestProperty("Cookie", cookie)
        if (form.isNotEmpty()) {
            c.doOutput = true
            val body = form.joinToString("&") { (k, v) -> k + "=" + java.net.URLEncoder.encode(v, "UTF-8") }
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        return org.json.JSONObject(c.inputStream.bufferedReader().readText())
    }

    override fun close() { proc.destroy(); proc.waitFor() }
}

/** Drives the running app by its Compose semantics: finds nodes by text and taps or types. */
class AppDriver : AutoCloseable {
    private val roots = mutableListOf<ViewRootForTest>()
    lateinit var scenario: ActivityScenario<MainActivity>
    val app: ChatApp get() = ApplicationProvider.getApplicationContext()

    fun launch(intent: android.content.Intent? = null): AppDriver {
        ViewRootForTest.onViewCreatedCallback = { roots.add(it) }
        // The default ViewModel factory keeps the first Application it met in a static: each test's app
        // must reach its own ViewModels.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        return this
    }

    /** Closes the app and starts it again (same app data); a paused frame clock would break the next start. */
    fun restart(): AppDriver {
        ShadowChoreographer.setPaused(false)
        idle()
        scenario.close()
        return launch()
    }

    /** Signs [name] in through the app's own session (the cookie the sign-in WebView would hand over). */
    fun signedIn(stub: Stub, name: String): AppDriver {
        app.session.seedFromWebView(stub.login(name))
        return launch()
    }

    /** Advances the main looper by [ms] of app time while background threads run. */
    fun idle(ms: Long = 160) {
        repeat((ms / 16).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            // Robolectric runs no view traversals here, so pending Compose layout is done by hand.
            live().forEach { if (it.hasPendingMeasureOrLayout) it.measureAndLayoutForTest() }
            Thread.sleep(2)
        }
    }

    private fun live() = roots.filter { it.view.isAttachedToWindow }

    fun nodes(): List<Pair<ViewRootForTest, SemanticsNode>> = live().flatMap { r ->
        r.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true, skipDeactivatedNodes = false).map { r to it }
    }

    private fun SemanticsNode.words(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun allText(): String = nodes().flatMap { it.second.words() }.joinToString("\n")

    fun findOrNull(text: String, exact: Boolean = false) = nodes().lastOrNull { (_, n) ->
        n.words().any { if (exact) it == text else it.contains(text) }
    }

    fun has(text: String) = findOrNull(text) != null

    /** Waits (app time and real time) until [text] shows; fails after [seconds]. */
    fun waitFor(text: String, seconds: Int = 15): AppDriver {
        waitUntil(seconds, "\"$text\" to show") { has(text) }
        return this
    }

    fun waitUntil(seconds: Int = 15, what: String = "condition", cond: () -> Boolean) {
        // Both clocks must run out: app time drives polls and animations, real time the network.
        val end = System.currentTimeMillis() + seconds * 1000L
        var appMs = 0L
        while (!cond()) {
            if (appMs > seconds * 1000L && System.currentTimeMillis() > end) {
                fail("timed out waiting for $what; on screen:\n${allText()}")
            }
            idle(48)
            appMs += 48
        }
    }

    fun tap(text: String, exact: Boolean = false): AppDriver {
        waitFor(text)
        val (root, node) = findOrNull(text, exact)!!
        val c = node.boundsInRoot.center
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val e = MotionEvent.obtain(t, t + 10, action, c.x, c.y, 0)
            root.view.dispatchTouchEvent(e)
            e.recycle()
        }
        idle()
        return this
    }

    /** Types into the text field that shows [field] (its text or placeholder), or the first field. */
    fun type(value: String, field: String? = null): AppDriver {
        idle()
        val n = nodes().map { it.second }.filter { SemanticsActions.SetText in it.config }
            .firstOrNull { field == null || it.words().any { w -> w.contains(field) } }
            ?: fail("no text field ${field ?: ""}; on screen:\n${allText()}") as Nothing
        n.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
        return this
    }

    fun screenshot(file: File) {
        val v = live().first().view
        val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    override fun close() {
        if (::scenario.isInitialized) scenario.close()
        // Closing the app in the background schedules the poller; it must not run into the next test.
        vip.zadrot.chat.data.ChatPoller.cancel(app)
        ViewRootForTest.onViewCreatedCallback = null
    }
}

/** Runs [body] against a fresh stub backend and app driver, closing both. */
fun withApp(body: (Stub, AppDriver) -> Unit) {
    Stub().use { stub -> AppDriver().use { d -> body(stub, d) } }
}
