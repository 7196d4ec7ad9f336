/*
 * Removes a stored direct message by id, discarding any database exception.
 */
package vip.zadrot.chat.ui

import vip.zadrot.chat.data.DmMessage

internal suspend fun SocialViewModel.deleteDmFromDb(message: DmMessage) {
    runCatching { dmDao.deleteById(message.id) }
}
