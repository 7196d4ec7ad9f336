package vip.zadrot.chat.data

/** Локально залогиненный юзер. */
data class MeUser(
    val id: Long,
    val username: String,
    val tf2Class: String,
    val isAdmin: Boolean,
    val steamId: String?,
)
