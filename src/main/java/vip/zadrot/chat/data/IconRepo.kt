package vip.zadrot.chat.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateOf
import org.json.JSONObject

/**
 * Локальный кеш иконок: карта ключ → URL. Сохраняется в SP, чтобы иконки
 * были доступны сразу при холодном старте.
 */
object IconRepo {
    private var prefs: SharedPreferences? = null

    /**
     * Held in Compose state, so UI reading icons updates when refresh replaces the map.
     */
    private val _icons = mutableStateOf<Map<String, String>>(emptyMap())
    val icons: Map<String, String> get() = _icons.value

    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("zadrot_icons", Context.MODE_PRIVATE)
        prefs?.getString("icons_json", null)?.let { _icons.value = parse(it) }
    }

    /** Подтянуть актуальный map с сервера, обновить кеш. */
    suspend fun refresh() {
        try {
            val fresh = ChatApi.getIcons()
            // An empty response keeps the cached map instead of wiping every icon.
            if (fresh.isEmpty()) return
            _icons.value = fresh
            val out = JSONObject()
            for ((k, v) in fresh) out.put(k, v)
            // Before init, prefs is null, so the fresh map is kept only in memory.
            prefs?.edit()?.putString("icons_json", out.toString())?.apply()
        } catch (_: Throwable) {}
    }

    /** Получить URL по ключу (или null, если нет). */
    fun url(key: String): String? = icons[key]

    /**
     * Corrupt stored JSON yields an empty map rather than crashing init.
     */
    private fun parse(json: String): Map<String, String> = try {
        val o = JSONObject(json)
        val out = HashMap<String, String>()
        for (k in o.keys()) out[k] = o.getString(k)
        out
    } catch (_: Throwable) { emptyMap() }
}
