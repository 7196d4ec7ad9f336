package vip.zadrot.chat.data

/** Снапшот всех списков друзей. */
data class FriendsData(
    val friends: List<FriendUser>,
    val incoming: List<FriendUser>,
    val outgoing: List<FriendUser>,
)
