package vip.zadrot.chat.ui

/** Deletes the given cached 1:1 messages; failures are ignored. */
internal suspend fun deleteDmMessages(model: SocialViewModel, ids: Set<Long>) =
    runCatching { for (id in ids) model.dmDao.deleteById(id) }.let {}
