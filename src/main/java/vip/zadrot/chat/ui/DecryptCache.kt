package vip.zadrot.chat.ui

import androidx.compose.runtime.mutableStateMapOf

/**
 * Process-wide кэш расшифровки: статичный, живёт за пределами ViewModel.
 * Ключ — зашифрованный payload, значение — открытый текст.
 */
object DecryptCache {
    /**
     * A snapshot-state map, so Compose readers of get recompose after put or clear.
     */
    private val plain = mutableStateMapOf<String, String>()
    fun get(payload: String): String? = plain[payload]
    fun put(payload: String, plaintext: String) { plain[payload] = plaintext }
    fun clear() { plain.clear() }
}
