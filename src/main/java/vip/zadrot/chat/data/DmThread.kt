package vip.zadrot.chat.data

/** Тред DM с одним юзером. */
data class DmThread(
    val messages: List<DmMessage>,
    val myUserId: Long,
    val peerLastRead: Long,
    val peerUsername: String,
    val peerAvatar: String?,
    val peerClass: String?,
    val peerTyping: Boolean,
    val peerTypingState: String?,
)
