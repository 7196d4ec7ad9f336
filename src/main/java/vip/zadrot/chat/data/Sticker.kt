package vip.zadrot.chat.data

/** One sticker of the catalogue; the image is STICKERS + filename. */
data class Sticker(
    val id: Long,
    val filename: String,
    val name: String,
)
