/*
 * Backs the account screen by exposing the forum account, unread count, profile stats and own
 * profile as state flows, listing cache sizes per kind, clearing caches and sending one-off
 * toasts. refresh drives the main path: it shows stored stats and profile, refreshes the account,
 * then starts a stats fetch and a profile fetch, and finally re-reads cache sizes. A generation
 * counter, the profile owner's uid and session version, and a ten-second throttle keep results
 * from an older refresh or a previous account out of the state. A mutex orders cache clears with
 * locked size reads, and a pending-clear counter drives the clearing flag.
 */
package com.telviza.xiaoxiaoshuo8.ui.me

import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.telviza.xiaoxiaoshuo8.AppContainer
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.core.RequestThrottleFunction
import com.telviza.xiaoxiaoshuo8.core.clearCacheFiles
import com.telviza.xiaoxiaoshuo8.data.BookRepository
import com.telviza.xiaoxiaoshuo8.data.ForumRepository
import com.telviza.xiaoxiaoshuo8.data.local.AppPrefsStore
import com.telviza.xiaoxiaoshuo8.model.ForumProfileStats
import com.telviza.xiaoxiaoshuo8.model.ForumUserProfile
import com.telviza.xiaoxiaoshuo8.net.OkHttpEngine
import com.telviza.xiaoxiaoshuo8.ui.img.ImageLoader

import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * forumRepo, appPrefs, _stats and _profile are internal, so other code in the module can read and
 * write them directly.
 */
class MeViewModel(
    private val bookRepo: BookRepository,
    internal val forumRepo: ForumRepository,
    private val imageLoader: ImageLoader,
    private val http: OkHttpEngine,
    internal val appPrefs: AppPrefsStore,
) : ViewModel() {
    private val _ui = MutableStateFlow(MeUiState())
    val ui: StateFlow<MeUiState> = _ui.asStateFlow()

    val account = forumRepo.account
    val accountReady = forumRepo.accountReady
    private val _headerArtUrl = MutableStateFlow(appPrefs.prefs.getString("header_art_pc_url", "") ?: "")
    val headerArtUrl: StateFlow<String> = _headerArtUrl.asStateFlow()
    val noticeCount: StateFlow<Int> = forumRepo.unreadMessageCount
    internal val _stats = MutableStateFlow<ForumProfileStats?>(null)
    val stats: StateFlow<ForumProfileStats?> = _stats.asStateFlow()
    internal val _profile = MutableStateFlow<ForumUserProfile?>(null)
    val profile: StateFlow<ForumUserProfile?> = _profile.asStateFlow()
    private val _cacheText = MutableStateFlow("")
    val cacheText: StateFlow<String> = _cacheText.asStateFlow()
    private val _offlineBooksCount = MutableStateFlow(-1)
    val offlineBooksCount: StateFlow<Int> = _offlineBooksCount.asStateFlow()
    private val _cacheEntries = MutableStateFlow<List<CacheEntry>>(emptyList())
    val cacheEntries: StateFlow<List<CacheEntry>> = _cacheEntries.asStateFlow()
    /**
     * With no replay, a toast emitted while nobody collects is dropped; up to four undelivered
     * events are buffered before emit suspends.
     */
    private val _events = MutableSharedFlow<MeEvent>(extraBufferCapacity = 4)
    val events: SharedFlow<MeEvent> = _events.asSharedFlow()
    private val profileThrottle = Throttle()
    private var profileJob: Job? = null
    private var refreshJob: Job? = null
    private var statsJob: Job? = null
    /**
     * The uid and session version the shown profile belongs to, seeded at construction so the
     * first sync from the account flow returns early when nothing changed.
     */
    private var profileUid: String? = forumRepo.account.value.uid
    private var profileSessionVersion: Long = forumRepo.sessionVersion
    /**
     * Bumped by each refresh; a stats result is published only if no newer refresh started after
     * it was requested.
     */
    private var accountGeneration = 0L

    private val cacheLock = Mutex()
    private val _clearingCache = MutableStateFlow(false)
    /**
     * Counts clears started but not finished; clearingCache goes false only when this drops back
     * to zero.
     */
    private var pendingClears = 0
    val clearingCache: StateFlow<Boolean> = _clearingCache.asStateFlow()

    /**
     * Shows the last saved stats and the cached profile at once when the account is already known
     * and logged in; after that, every account emission re-checks the profile owner.
     */
    init {
        if (accountReady.value && forumRepo.isLoggedIn()) {
            _stats.value = appPrefs.lastForumStats()
            _profile.value = cachedProfile()
        }
        viewModelScope.launch {
            account.collect {
                syncProfileOwner()
            }
        }
    }

    /** Re-reads the account, stats, profile and cache sizes; a newer call replaces a running one. */
    fun refresh() {
        val generation = ++accountGeneration
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch { refreshBody(generation) }
    }

    private suspend fun refreshBody(generation: Long) {
        try {
            // This block shows stored values before the network call; the block after
            // refreshAccount repeats it, since the refreshed account's uid or session may differ.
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
                statsJob?.cancel()
                statsJob = viewModelScope.launch { loadStatsBody(generation) }
                // The call can still be skipped by the throttle or by a fetch already running.
                loadProfile(account.uid, refreshAccount = false)
            } else {
                _stats.value = null
                _profile.value = null
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Account refresh failures still fall through to the cache state refresh.
        }
        // Reached after success or any non-cancellation failure; a cancelled refresh skips it
        // because the exception is rethrown.
        refreshCacheState()
    }

    private suspend fun loadStatsBody(generation: Long) {
        val stats = try {
            forumRepo.profileStats()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            return
        }
        try {
            // A newer refresh or a logout between request and reply discards the result, so stale
            // numbers are neither shown nor saved.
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

    /** 在缓存锁内重新读取缓存状态。 */
    private suspend fun refreshCacheState() {
        cacheLock.withLock {
            readCacheState()
        }
    }

    fun loadProfile(uid: String, refreshAccount: Boolean) {
        syncProfileOwner()
        // A blank uid or "0" fetches nothing.
        if (uid.isBlank() || uid == "0") return
        // Only one fetch runs at a time; extra calls are dropped, not queued.
        if (profileJob?.isActive == true) return
        // 距上次拉取不足 10 秒则跳过
        synchronized(profileThrottle) {
            val now = profileThrottle.clock()
            val last = profileThrottle.lastAt
            if (last != null && now - last < 10_000L) return
            profileThrottle.lastAt = now
        }
        // Captured now so the fetch is tied to the session it started in.
        val sessionVersion = forumRepo.sessionVersion
        profileJob = viewModelScope.launch {
            loadProfileBody(uid, sessionVersion, refreshAccount)
        }
    }

    private suspend fun loadProfileBody(uid: String, session: Long, refreshAccount: Boolean) {
        try {
            // Writes happen only inside withCurrentSession for the uid and session captured at
            // launch; if this first check returns anything but true, ownProfile is never called.
            if (forumRepo.withCurrentSession(uid, session) { true } != true) return
            val current = _profile.value
            // A null result leaves the current profile untouched.
            val loaded = forumRepo.ownProfile(uid, current, refreshAccount) ?: return
            forumRepo.withCurrentSession(uid, session) { _profile.value = loaded }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Profile loading is best effort; failures keep the current profile.
        }
    }

    /**
     * Does work only when the uid or session version differs from the recorded owner; the throttle
     * reset lets the new owner's first fetch start at once, and the profile becomes the cached one
     * or null.
     */
    fun syncProfileOwner() {
        val uid = forumRepo.account.value.uid
        val sessionVersion = forumRepo.sessionVersion
        if (profileUid == uid && profileSessionVersion == sessionVersion) return
        profileUid = uid
        profileSessionVersion = sessionVersion
        profileJob?.cancel()
        profileThrottle.reset()
        _profile.value = cachedProfile()
    }

    fun cachedProfile(): ForumUserProfile? {
        // The repository's profile cache holds the own profile that ownProfile stored.
        val profile = forumRepo.cachedUserProfile(forumRepo.account.value.uid) ?: return null
        // Returns null when logged out or when the cached uid differs from the account's, so
        // another account's profile is not returned.
        return profile.takeIf { forumRepo.isLoggedIn() && forumRepo.account.value.uid == it.uid }
    }

    /** Logs out of the forum, then confirms with a toast. */
    fun logout() {
        // The toast is sent only after forumRepo.logout returns; if it throws, no toast is
        // emitted.
        viewModelScope.launch {
            forumRepo.logout()
            emitLogoutToast()
        }
    }

    private suspend fun emitLogoutToast() {
        _events.emit(MeEvent.Toast(R.string.logout_done))
    }

    /** 读取缓存列表；失败时提示，取消照常抛出。 */
    suspend fun readCacheState() {
        try {
            loadCacheEntries()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            _events.emit(MeEvent.Toast(R.string.me_cache_read_failed))
        }
    }

    suspend fun loadCacheEntries() {
        val entries = withContext(Dispatchers.IO) { collectCacheEntries() }
        _cacheEntries.value = entries
        var total = 0L
        for (entry in entries) total += entry.bytes
        // Example: 500 bytes show "0 KB", 1,048,575 bytes show "1023 KB", 1,572,864 bytes show
        // "1.5 MB"; Locale.US keeps the decimal point a dot.
        _cacheText.value = when {
            total <= 0L -> "0 KB"
            total < 1048576L -> "${total / 1024} KB"
            else -> String.format(Locale.US, "%.1f MB", total / 1024.0 / 1024.0)
        }
    }

    private suspend fun collectCacheEntries(): List<CacheEntry> {
        val bookRepo = bookRepo
        return buildList {
            // Entries are added in a fixed order: chapters, catalogs, images, web, exports.
            val chapterCount = bookRepo.cachedChapterCount()
            val chapterBytes = bookRepo.cacheSizeBytes()
            add(CacheEntry(CacheKind.CHAPTERS, R.string.me_cache_chapters, R.string.me_cache_chapters_detail, chapterCount, chapterBytes))

            val catalogCount = bookRepo.catalogCacheCount()
            val catalogBytes = bookRepo.catalogCacheSizeBytes()
            add(CacheEntry(CacheKind.CATALOGS, R.string.me_cache_catalogs, R.string.me_cache_catalogs_detail, catalogCount, catalogBytes))

            // Sums only the directory's direct entries; when listFiles returns null the images
            // count as 0 bytes.
            val imageBytes = imageLoader.diskDir.listFiles()?.sumOf { it.length() } ?: 0L
            // Images, web and exports report a count of 0; only chapters and catalogs carry item
            // counts.
            add(CacheEntry(CacheKind.IMAGES, R.string.me_cache_images, R.string.me_cache_images_detail, 0, imageBytes))

            val webBytes = http.diskCache?.size() ?: 0L
            add(CacheEntry(CacheKind.WEB, R.string.me_cache_web, R.string.me_cache_web_detail, 0, webBytes))

            val exportBytes = bookRepo.exportSizeBytes()
            add(CacheEntry(CacheKind.EXPORTS, R.string.me_cache_exports, R.string.me_cache_exports_detail, 0, exportBytes))
        }
    }

    fun clearCache(kind: CacheKind) {
        // Flag and counter are set before launch, so the screen shows clearing at once, even while
        // the coroutine waits for the lock.
        _clearingCache.value = true
        pendingClears++
        viewModelScope.launch {
            try {
                // The lock orders this clear after any running clear or refreshCacheState, so a
                // locked size read does not run halfway through a deletion.
                cacheLock.withLock {
                    try {
                        withContext(Dispatchers.IO) {
                            when (kind) {
                                CacheKind.CHAPTERS -> bookRepo.clearTemporaryChapterCache()
                                CacheKind.CATALOGS -> bookRepo.clearCatalogCache()
                                CacheKind.IMAGES -> {
                                    imageLoader.memory.evictAll()
                                    clearCacheFiles(imageLoader.diskDir)
                                }
                                CacheKind.WEB -> http.diskCache?.evictAll()
                                CacheKind.EXPORTS -> bookRepo.clearExports()
                            }
                        }
                        _events.emit(MeEvent.Toast(R.string.me_cache_cleared))
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (e: Exception) {
                        _events.emit(MeEvent.Toast(R.string.me_cache_clear_failed))
                    }
                    // Re-reads sizes inside the same lock after success or failure, so the list
                    // shows what remains.
                    readCacheState()
                }
            } finally {
                // Runs even on cancellation; with two clears queued the flag stays true until the
                // second one finishes.
                if (--pendingClears == 0) _clearingCache.value = false
            }
        }
    }

/**
 * Ignores modelClass and builds a MeViewModel from the container's dependencies, so it serves only
 * this view model.
 */
class Factory(private val container: AppContainer) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = MeViewModel(
        container.bookRepository,
        container.forumRepository,
        container.imageLoader,
        container.http,
        container.appPrefs,
    ) as T
}

}

/** Nothing reads it yet; kept as the screen's state holder. */
class MeUiState

/** One row of the cache manager: its kind, name and detail strings, item count and size. */
data class CacheEntry(
    val kind: CacheKind,
    @StringRes val nameRes: Int,
    @StringRes val detailRes: Int,
    val count: Int,
    val bytes: Long,
)

/** Minimum-interval bookkeeping for profile fetches, on the elapsed-realtime clock. */
private class Throttle {
    /**
     * Null means no fetch recorded, so the next throttle check passes.
     */
    var lastAt: Long? = null
    fun clock(): Long = RequestThrottleFunction(0).invoke() as Long
    fun reset() {
        lastAt = null
    }
}
