package vip.zadrot.chat.ui

import vip.zadrot.chat.data.Profile
import vip.zadrot.chat.data.db.toModel

/** Cached profile for [username], or null if absent or the lookup fails. */
internal suspend fun loadCachedProfile(model: SocialViewModel, username: String): Profile? =
    runCatching { model.profileDao.get(username)?.toModel() }.getOrNull()
