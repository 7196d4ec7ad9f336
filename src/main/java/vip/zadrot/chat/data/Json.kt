package vip.zadrot.chat.data

import org.json.JSONObject

// Readers for the backend's loosely typed fields: the same field may come as "1", 1 or true.
// A missing key or a JSON null reads as null (the OrNull forms) or as 0 / false.

/** Text of [k]; numbers and booleans come back as their text. */
fun JSONObject.strOrNull(k: String): String? = if (isNull(k)) null else opt(k)?.toString()

/** true for true, "true" and any non-zero number or numeric text ("1", 1). */
fun JSONObject.boolish(k: String): Boolean = when (val v = opt(k)) {
    is Boolean -> v
    is Number -> v.toDouble() != 0.0
    is String -> v.trim().let { it.equals("true", ignoreCase = true) || (it.toDoubleOrNull() ?: 0.0) != 0.0 }
    else -> false
}

fun JSONObject.longishOrNull(k: String): Long? = when (val v = opt(k)) {
    is Number -> v.toLong()
    is Boolean -> if (v) 1L else 0L
    is String -> v.trim().let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() }
    else -> null
}

fun JSONObject.longish(k: String): Long = longishOrNull(k) ?: 0L

fun JSONObject.intishOrNull(k: String): Int? = longishOrNull(k)?.toInt()

fun JSONObject.intish(k: String): Int = intishOrNull(k) ?: 0

// The same readers called as strOrNull(o, "k"). JvmName keeps them apart from the extensions,
// which compile to the same JVM signature.
@JvmName("strOrNullOf") fun strOrNull(o: JSONObject, k: String): String? = o.strOrNull(k)
@JvmName("boolishOf") fun boolish(o: JSONObject, k: String): Boolean = o.boolish(k)
@JvmName("intishOf") fun intish(o: JSONObject, k: String): Int = o.intish(k)
@JvmName("intishOrNullOf") fun intishOrNull(o: JSONObject, k: String): Int? = o.intishOrNull(k)
@JvmName("longishOf") fun longish(o: JSONObject, k: String): Long = o.longish(k)
@JvmName("longishOrNullOf") fun longishOrNull(o: JSONObject, k: String): Long? = o.longishOrNull(k)
