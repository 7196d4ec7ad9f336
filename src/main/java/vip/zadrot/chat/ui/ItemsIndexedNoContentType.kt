package vip.zadrot.chat.ui

// Content type lookup: touches the item but always yields no content type.
class ItemsIndexedNoContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // This lookup makes an out-of-range index throw, as the key lookup does.
        items[index]
        return null
    }
}
