package vip.zadrot.chat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaRecorder
import android.net.Uri
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/** Jobs 11-13: stickers, images and voice messages from the chat's composer. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = [ChatMediaTest.Microphone::class])
class ChatMediaTest {
    /** The host's microphone: Robolectric's recorder writes no file, this one writes some audio bytes. */
    @Implements(MediaRecorder::class)
    class Microphone : ShadowMediaRecorder() {
        @Implementation
        public override fun start() {
            super.start()
            File(outputPath).writeBytes(ByteArray(2048) { (it % 251).toByte() })
            lastFile = File(outputPath)
        }
        companion object { var lastFile: File? = null }
    }

    private fun AppDriver.count(desc: String) =
        nodes().count { (_, n) -> n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(desc) == true }

    private fun lastMessage(stub: Stub) =
        stub.call(stub.login("admin"), "get_messages").getJSONArray("messages").let { it.getJSONObject(it.length() - 1) }

    @Test
    fun stickerPickerListsServerStickersAndSendsThePickedOne() = withApp { stub, d ->
        d.signedIn(stub, "tester").waitFor("Привіт усім")
        d.tap("Стікер", exact = true).waitFor("Клас")
        assertTrue(d.has("Фейспалм") && d.has("GG"))
        d.tap("GG", exact = true)
        // The sheet closes and the server's sticker message shows in the feed (one more "Стікер" node).
        d.waitUntil(what = "sticker message") { !d.has("Фейспалм") && d.count("Стікер") == 2 }
        assertEquals("gg.png", lastMessage(stub).getString("sticker_filename"))
    }

    /** Hands [uri] to the photo picker the composer launched, as the system picker would. */
    private fun pick(d: AppDriver, uri: Uri) {
        d.tap("Надіслати зображення")
        d.scenario.onActivity { a ->
            val sa = shadowOf(a)
            val req = sa.nextStartedActivityForResult ?: error("no picker launched")
            sa.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        d.idle()
    }

    @Test
    fun pickedImageIsCompressedSentWithCaptionAndOpensFullScreen() = withApp { stub, d ->
        d.signedIn(stub, "tester").waitFor("Привіт усім")
        val bad = File(d.app.cacheDir, "broken.png").apply { writeText("not an image") }
        pick(d, Uri.fromFile(bad))
        d.waitFor("Не вдалося обробити зображення")

        val png = File(d.app.cacheDir, "pic.png")
        png.outputStream().use {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        d.type("з дороги", "Повідомлення")
        pick(d, Uri.fromFile(png))
        d.waitFor("Зображення").waitFor("з дороги")
        val sent = lastMessage(stub)
        assertTrue(sent.getString("image_path").endsWith(".jpg"))
        assertEquals("з дороги", sent.getString("message"))
        // The caption went with the image, so the composer is empty again.
        d.waitUntil(what = "composer cleared") { d.has("Записати голосове") }

        // The picture takes its size once loaded, and the list scrolls to it: a tap while it scrolls only stops it.
        var last: Rect? = null
        d.waitUntil(what = "image loaded, list at rest") {
            val now = d.findOrNull("Зображення", exact = true)?.second?.boundsInRoot
            (now != null && now.height > 0 && now == last).also { last = now }
        }
        d.tap("Зображення", exact = true)
        d.waitFor("Перегляд зображення")
        d.tap("Перегляд зображення")
        d.waitUntil(what = "viewer closed") { !d.has("Перегляд зображення") }
    }

    @Test
    fun micRecordsAndSendsVoiceButRefusesTooShortClip() = withApp { stub, d ->
        shadowOf(d.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        d.signedIn(stub, "tester").waitFor("Привіт усім")

        d.tap("Записати голосове").waitFor("Запис…")
        d.tap("Зупинити і надіслати").waitFor("Запис закороткий")
        assertTrue(d.has("Записати голосове"))

        d.tap("Записати голосове").waitFor("Запис…")
        d.idle(1200)
        d.tap("Зупинити і надіслати")
        d.waitFor("🎤 Голосове повідомлення")
        assertTrue(lastMessage(stub).getString("voice_path").endsWith(".m4a"))

        // Leaving the chat mid-recording drops the recording (its file goes with the recorder).
        d.tap("Записати голосове").waitFor("Запис…")
        assertTrue(Microphone.lastFile!!.exists())
        d.tap("Особисті").waitFor("Поки що немає розмов")
        assertFalse(Microphone.lastFile!!.exists())
    }
}
