package vip.zadrot.chat.data

/** Outcome of a send: the new message id on success, else the error text. */
data class SendResult(
    val id: Long?,
    val error: String?,
)
