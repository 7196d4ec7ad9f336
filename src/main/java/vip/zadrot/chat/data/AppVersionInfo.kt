package vip.zadrot.chat.data

/** Последняя версия приложения (get_app_version). apkUrl may be relative to BASE. */
data class AppVersionInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: String,
)
