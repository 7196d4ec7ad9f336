package vip.zadrot.chat.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vip.zadrot.chat.data.Crypto

/**
 * Encrypts [secret] with the password in [pw] off the main thread, clears [busy],
 * then passes the wrapped ciphertext to [onConfirm] or sets [error] on failure.
 */
suspend inline fun encryptAndConfirm(
    secret: String,
    pw: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    crossinline onConfirm: (String) -> Unit,
) {
    // Any exception from Crypto.encrypt becomes null here, so a failure reaches the error message
    // instead of propagating.
    val cipher = withContext(Dispatchers.Default) { runCatching { Crypto.encrypt(secret, pw.value) }.getOrNull() }
    // Cleared before branching, so the busy state ends on both success and failure.
    busy.value = false
    // Ciphertext is wrapped in lock markers
    if (cipher != null) onConfirm("🔒$cipher🔓")
    else error.value = "Не вдалось зашифрувати"
}

/**
 * The format bar's encrypt dialog: [body] encrypted with [password] off the main thread, in the
 * same lock markers. Failures are thrown to the caller, which shows them.
 */
suspend fun encryptLocal(body: String, password: String): String =
    "🔒${withContext(Dispatchers.Default) { Crypto.encrypt(body, password) }}🔓"
