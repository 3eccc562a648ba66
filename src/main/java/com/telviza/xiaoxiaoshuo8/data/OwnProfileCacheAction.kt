package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.model.ForumUserProfile
import kotlin.jvm.internal.Ref

private class OwnProfileCacheAction(
    private val profileRef: Ref.ObjectRef<ForumUserProfile>,
    private val repository: ForumRepository,
    private val uid: String,
    private val version: Long,
) : () -> ForumUserProfile {
    override fun invoke(): ForumUserProfile {
        var profile = profileRef.element
        val accountCredits = repository._account.value.credits.replace(",", "").trim().toIntOrNull()
        if (profile.credits == null && accountCredits != null) {
            profile = profile.copy(credits = accountCredits)
        }
        repository.cacheProfiles(mapOf(uid to profile), version)
        return profile
    }
}
