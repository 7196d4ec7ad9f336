package vip.zadrot.chat.data

/** One chat_tick answer: new messages plus the live state around the feed. */
data class TickResult(
    val messages: List<ChatMessage>,
    val users: List<OnlineUser>,
    val typing: List<TypingUser>,
    val onlineCount: Int,
    /** null when I am not muted. */
    val myMute: MuteInfo?,
    val friendRequests: Int,
    val dmUnread: Int,
)

/** Someone typing in the public chat; state is "typing" or "sticker". */
data class TypingUser(
    val username: String,
    val tf2Class: String?,
    val state: String,
)

/** My active mute; until is null for a permanent one. */
data class MuteInfo(
    val until: String?,
    val reason: String?,
    val permanent: Boolean,
)
