package com.telviza.xiaoxiaoshuo8.ui.me

import java.util.concurrent.CancellationException

private suspend fun MeViewModel.loadProfileBody(uid: String, session: Long, refreshAccount: Boolean) {
    try {
        // Stop before fetching if this uid and session are no longer current.
        if (forumRepo.withCurrentSession(uid, session) { true } != true) return
        val current = _profile.value
        val loaded = forumRepo.ownProfile(uid, current, refreshAccount) ?: return
        // Publish only if the session is still current, so a late result cannot overwrite a newer
        // account's profile.
        forumRepo.withCurrentSession(uid, session) { _profile.value = loaded }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // Profile loading is best effort; failures keep the current profile.
    }
}
