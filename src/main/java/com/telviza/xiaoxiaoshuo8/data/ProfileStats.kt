package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.data.discuz.DiscuzApi
import com.telviza.xiaoxiaoshuo8.data.discuz.DiscuzSite
import com.telviza.xiaoxiaoshuo8.model.ForumProfileStats
import com.telviza.xiaoxiaoshuo8.ui.base.int
import com.telviza.xiaoxiaoshuo8.ui.base.obj
import com.telviza.xiaoxiaoshuo8.ui.base.requireSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// Thread/post counts and the favorites count are fetched in parallel.
internal suspend fun ForumRepository.loadProfileStats(): ForumProfileStats {
    // If either request fails, coroutineScope cancels the other and rethrows the failure.
    val base = coroutineScope {
        val profile = async(Dispatchers.IO) {
            val response = api.http.get(DiscuzSite.api("profile", emptyMap()), api.jsonOpts)
            response.requireSuccess()
            val o = response.json()
            DiscuzApi.loginGuard(o)
            val space = o.obj("Variables")?.obj("space")
            // A missing space object counts as zero threads and zero posts.
            if (space != null) space.int("threads") to space.int("posts") else 0 to 0
        }
        val favorites = async(Dispatchers.IO) {
            val response = api.http.get(DiscuzSite.favorites(1), api.jsonOpts)
            response.requireSuccess()
            val o = response.json()
            DiscuzApi.loginGuard(o)
            // The count is read from the first favorites page; a missing count reads as zero.
            o.obj("Variables")?.int("count") ?: 0
        }
        // Awaiting a completed Deferred twice returns the same pair without refetching.
        ForumProfileStats(threadCount = profile.await().first, postCount = profile.await().second, favoriteCount = favorites.await())
    }
    return base
}
