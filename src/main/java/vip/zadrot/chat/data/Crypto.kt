/*
 * Turns a direct message into a password-protected text payload and back. encrypt derives a fresh
 * AES key from a random salt, then packs salt, IV and ciphertext into one URL-safe Base64 string.
 * decrypt splits the same 16- and 12-byte header off to derive the same key. LOCK_REGEX finds such
 * payloads inside message text, so both functions must keep the same byte layout and Base64 flags.
 */
package vip.zadrot.chat.data

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Зашифрованные DM. Формат:
 *
 * `base64url( salt(16) · iv(12) · ciphertext+tag )`, в тексте — внутри маркера `🔒payload🔓`.
 *
 * Ключ: PBKDF2-HMAC-SHA256, 120 000 итераций, 32 байта, шифр AES-GCM, tag
 * 128 бит.
 */
object Crypto {

    private const val ITERATIONS = 120_000
    private const val KEY_BITS = 256
    private const val TAG_BITS = 128
    /**
     * Decoding uses the same flags, and without padding the output stays within the character set
     * LOCK_REGEX accepts.
     */
    private const val B64 = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING

    /**
     * Group 1 is the Base64 payload to pass to decrypt; the 20-character minimum skips short
     * markers.
     */
    val LOCK_REGEX = Regex("🔒([A-Za-z0-9_-]{20,})🔓")

    private fun deriveKey(password: String, salt: ByteArray): SecretKeySpec {
        val spec = PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_BITS)
        val keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return SecretKeySpec(keyBytes, "AES")
    }

    fun encrypt(plaintext: String, password: String): String {
        val rng = SecureRandom()
        // A new salt on every call means the same text and password give different output each
        // time.
        val salt = ByteArray(16).also(rng::nextBytes)
        val iv = ByteArray(12).also(rng::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(password, salt), GCMParameterSpec(TAG_BITS, iv))
        val ct = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        // Layout is salt at bytes 0–15, IV at 16–27, then ciphertext with its 16-byte tag; a
        // 5-byte UTF-8 plaintext gives 5 + 16 + 28 = 49 packed bytes.
        val packed = ByteArray(16 + 12 + ct.size).also {
            System.arraycopy(salt, 0, it, 0, 16)
            System.arraycopy(iv, 0, it, 16, 12)
            System.arraycopy(ct, 0, it, 28, ct.size)
        }
        return Base64.encodeToString(packed, B64)
    }

    /** `null` — не расшифровалось (не тот пароль / формат / битые байты). */
    fun decrypt(payload: String, password: String): String? = try {
        val data = Base64.decode(payload, B64)
        val salt = data.copyOfRange(0, 16)
        val iv = data.copyOfRange(16, 28)
        // A payload shorter than 28 bytes makes copyOfRange throw, which the catch turns into
        // null.
        val ct = data.copyOfRange(28, data.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, deriveKey(password, salt), GCMParameterSpec(TAG_BITS, iv))
        // doFinal checks the GCM tag, so a wrong password or altered bytes throw here instead of
        // returning garbage.
        String(cipher.doFinal(ct), Charsets.UTF_8)
    } catch (e: Exception) {
        null
    }
}
