package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.model.ForumUserProfile
import java.util.concurrent.CancellationException

/** A forum user's profile, keyed by uid.
 *
 *  The cache is consulted first. Otherwise it goes to [ForumApi.userProfile] and caches the result
 *  for the session generation read before the fetch. A failed fetch yields null; cancellation is rethrown.
 *
 *  Wrapped in [io] so any other failure surfaces as the converted app exception. */
suspend fun ForumRepository.userProfile(uid: String): ForumUserProfile? = io {
    cachedUserProfile(uid)?.let { return@io it }
    // Read before the request, so the profile is cached against the session generation current
    // when the fetch began, not when it ended.
    val gen = sessionGeneration.get()
    try {
        val fresh = api.userProfile(uid, false)
        // Stored under the requested uid.
        cacheProfiles(mapOf(uid to fresh), gen)
        fresh
    } catch (e: CancellationException) {
        // Cancellation must propagate, not turn into a null profile.
        throw e
    } catch (e: Exception) {
        null
    }
}
