package com.telviza.xiaoxiaoshuo8.ui.me

import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

private suspend fun MeViewModel.refreshBody(generation: Long) {
    try {
        // Show cached stats and profile at once, before the network refresh below.
        if (forumRepo.isLoggedIn()) {
            _stats.value = appPrefs.lastForumStats()
            syncProfileOwner()
            if (_profile.value == null) _profile.value = cachedProfile()
        }
        val account = forumRepo.refreshAccount()
        if (account.isLoggedIn) {
            _stats.value = appPrefs.lastForumStats()
            syncProfileOwner()
            if (_profile.value == null) _profile.value = cachedProfile()
            // Cancel any earlier stats load so only one can publish.
            statsJob?.cancel()
            statsJob = viewModelScope.launch { loadStatsBody(generation) }
            loadProfile(account.uid, refreshAccount = false)
        } else {
            // Logged out: clear account data instead of keeping stale values.
            _stats.value = null
            _profile.value = null
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // Account refresh failures still fall through to the cache state refresh.
    }
    // Runs even when the account refresh fails, but not after cancellation.
    refreshCacheState()
}
