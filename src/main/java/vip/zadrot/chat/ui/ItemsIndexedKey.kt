package vip.zadrot.chat.ui

/**
 * The key for index i is key(i, items[i]); an index outside items throws.
 */
class ItemsIndexedKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
