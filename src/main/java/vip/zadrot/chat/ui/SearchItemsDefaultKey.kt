/*
 * A key function that returns null for every user, so no explicit key is given.
 */
package vip.zadrot.chat.ui

import vip.zadrot.chat.data.SearchUser

internal object SearchItemsDefaultKey : (SearchUser) -> Nothing? {
    override fun invoke(item: SearchUser): Nothing? = null
}
