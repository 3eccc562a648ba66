package com.telviza.xiaoxiaoshuo8.ui.me

import java.util.concurrent.CancellationException

internal suspend fun MeViewModel.loadStatsBody(generation: Long) {
    val stats = try {
        forumRepo.profileStats()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // A failed fetch leaves the previous stats in place.
        return
    }
    try {
        // Drop stats fetched before an account change or after logout.
        if (generation == accountGeneration && forumRepo.isLoggedIn()) {
            _stats.value = stats
            appPrefs.saveForumStats(stats)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // Failing to publish or persist the stats is ignored.
    }
}
