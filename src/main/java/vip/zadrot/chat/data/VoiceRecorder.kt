package vip.zadrot.chat.data

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File

/** Records one voice message at a time: AAC in MP4 into a cache file. */
class VoiceRecorder(private val context: Context) {
    val mime = "audio/mp4"
    val ext = "m4a"

    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L

    /** Starts recording; false when the microphone can't be opened. */
    fun start(): Boolean {
        cancel()
        val f = File(context.cacheDir, "voice_${System.currentTimeMillis()}.$ext")
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        return try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioEncodingBitRate(64_000)
            r.setAudioSamplingRate(44_100)
            r.setOutputFile(f.absolutePath)
            r.prepare()
            r.start()
            recorder = r; file = f; startedAt = SystemClock.elapsedRealtime()
            true
        } catch (e: Exception) {
            r.release(); f.delete()
            false
        }
    }

    /** Stops and returns the recording; null when it is too short, empty or failed. */
    fun stop(): ByteArray? {
        val r = recorder ?: return null
        val f = file
        val length = SystemClock.elapsedRealtime() - startedAt
        recorder = null; file = null
        // stop() throws when nothing was captured yet.
        val ok = runCatching { r.stop() }.isSuccess
        r.release()
        val bytes = if (ok && length >= MIN_MS) f?.takeIf { it.exists() }?.readBytes() else null
        f?.delete()
        return bytes?.takeIf { it.isNotEmpty() }
    }

    /** Drops a running recording. */
    fun cancel() {
        val r = recorder ?: return
        runCatching { r.stop() }
        r.release()
        file?.delete()
        recorder = null; file = null
    }

    private companion object {
        const val MIN_MS = 1000L
    }
}
