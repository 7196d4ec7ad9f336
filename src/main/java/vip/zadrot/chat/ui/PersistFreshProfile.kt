package vip.zadrot.chat.ui

import vip.zadrot.chat.data.Profile
import vip.zadrot.chat.data.db.toEntity

/** Persist a freshly fetched profile to the profile cache. */
internal suspend fun persistFreshProfile(model: SocialViewModel, profile: Profile): Result<Unit> =
    runCatching { model.profileDao.upsert(profile.toEntity()) }
