package com.telviza.xiaoxiaoshuo8.ui.me

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.data.BookRepository
import com.telviza.xiaoxiaoshuo8.data.ForumRepository
import com.telviza.xiaoxiaoshuo8.data.local.AppPrefsStore
import com.telviza.xiaoxiaoshuo8.model.ForumUserProfile
import com.telviza.xiaoxiaoshuo8.net.OkHttpEngine
import com.telviza.xiaoxiaoshuo8.ui.img.ImageLoader

import java.io.File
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
 * State for the "me" screen: account, profile, forum stats, cache sizes and one-off events.
 */
class MeViewModel(
    private val bookRepo: BookRepository,
    private val forumRepo: ForumRepository,
    private val imageLoader: ImageLoader,
    private val http: OkHttpEngine,
    private val appPrefs: AppPrefsStore,
) : ViewModel() {

    val account = forumRepo.account
    val accountReady = forumRepo.accountReady
    /**
     * Starts from the saved header art URL; a missing key gives an empty string.
     */
    private val _headerArtUrl = MutableStateFlow(appPrefs.prefs.getString("header_art_pc_url", "") ?: "")
    val headerArtUrl: StateFlow<String> = _headerArtUrl.asStateFlow()
    val noticeCount: StateFlow<Int> = forumRepo.unreadMessageCount
    private val _stats = MutableStateFlow<ForumStats?>(null)
    val stats: StateFlow<ForumStats?> = _stats.asStateFlow()
    private val _profile = MutableStateFlow<ForumUserProfile?>(null)
    val profile: StateFlow<ForumUserProfile?> = _profile.asStateFlow()
    private val _cacheText = MutableStateFlow("")
    val cacheText: StateFlow<String> = _cacheText.asStateFlow()
    /**
     * Stays -1 until a count is set, so the UI can tell "not loaded" from zero.
     */
    private val _offlineBooksCount = MutableStateFlow(-1)
    val offlineBooksCount: StateFlow<Int> = _offlineBooksCount.asStateFlow()
    private val _cacheEntries = MutableStateFlow<List<CacheEntry>>(emptyList())
    val cacheEntries: StateFlow<List<CacheEntry>> = _cacheEntries.asStateFlow()
    /**
     * The buffer of 4 lets emit return without suspending while up to four events wait for a
     * collector.
     */
    private val _events = MutableSharedFlow<MeEvent>(extraBufferCapacity = 4)
    val events: SharedFlow<MeEvent> = _events.asSharedFlow()
    private val profileThrottle = Throttle()
    private var profileJob: Job? = null
    private var refreshJob: Job? = null
    private var statsJob: Job? = null
    /**
     * Together with profileSessionVersion, this records whose profile _profile holds; a change in
     * either resets it.
     */
    private var profileUid: String? = forumRepo.account.value.uid
    private var profileSessionVersion: Long = forumRepo.sessionVersion
    private var accountGeneration = 0L

    private val cacheLock = Mutex()
    private val _clearingCache = MutableStateFlow(false)
    val clearingCache: StateFlow<Boolean> = _clearingCache.asStateFlow()

    init {
        // Cached stats and profile are shown only when the account is ready and logged in, so
        // nothing from a signed-out session appears.
        if (accountReady.value && forumRepo.isLoggedIn) {
            _stats.value = appPrefs.lastForumStats()
            _profile.value = cachedProfile()
        }
        viewModelScope.launch {
            // Each account emission re-checks the owner, so switching accounts drops the previous
            // profile.
            account.collect {
                syncProfileOwner()
            }
        }
    }

    /** 在缓存锁内重新读取缓存状态。 */
    private suspend fun refreshCacheState() {
        cacheLock.withLock {
            readCacheState()
        }
    }

    fun loadProfile(uid: String, force: Boolean) {
        // Syncs first so the running job and throttle belong to the current owner before the
        // checks below.
        syncProfileOwner()
        if (uid.isBlank() || uid == "0") return
        // Only one fetch at a time; a call made while one is running is dropped, not queued.
        if (profileJob?.isActive == true) return
        // 距上次拉取不足 10 秒则跳过
        synchronized(profileThrottle) {
            val now = profileThrottle.clock()
            val last = profileThrottle.lastAt
            if (last != null && now - last < 10_000L) return
            profileThrottle.lastAt = now
        }
        // A result that arrives after a session change is discarded. Failures are dropped without
        // a message.
        val sessionVersion = forumRepo.sessionVersion
        profileJob = viewModelScope.launch {
            runCatching { bookRepo.fetchUserProfile(uid, force) }
                .onSuccess { profile ->
                    if (forumRepo.sessionVersion == sessionVersion) _profile.value = profile
                }
        }
    }

    fun syncProfileOwner() {
        val uid = forumRepo.account.value.uid
        val sessionVersion = forumRepo.sessionVersion
        if (profileUid == uid && profileSessionVersion == sessionVersion) return
        profileUid = uid
        profileSessionVersion = sessionVersion
        // Cancels the old owner's fetch and clears the throttle so the new owner can load at once.
        profileJob?.cancel()
        profileThrottle.reset()
        _profile.value = cachedProfile()
    }

    fun cachedProfile(): ForumUserProfile? {
        val sp = appPrefs.prefs
        if (!sp.getBoolean("forum_profile_saved", false)) return null
        // Null unless the saved flag is set and the stored uid is neither blank nor "0".
        val uid = sp.getString("forum_profile_uid", null)?.takeIf { it.isNotBlank() && it != "0" } ?: return null
        // Negative stored values mean "absent" and become null.
        val remaining = sp.getInt("forum_profile_remaining", -1).takeIf { it >= 0 }
        val progress = sp.getFloat("forum_profile_progress", -1f).takeIf { it >= 0f }
        val profile = ForumUserProfile(uid, sp.getString("forum_profile_group", "") ?: "", sp.getString("forum_profile_level", "") ?: "", null, remaining, progress)
        // A cached profile is returned only for the logged-in account with the same uid.
        return profile.takeIf { forumRepo.isLoggedIn && forumRepo.account.value.uid == it.uid }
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

    private data class CacheDirDesc(val dir: File, val name: String, val bytes: Long, val title: String)

    suspend fun loadCacheEntries() {
        /**
         * Sizes are read on the IO dispatcher; the state flows are set after returning.
         */
        val entries = withContext(Dispatchers.IO) {
            val rows = mutableListOf<CacheEntry>()
            for (desc in buildList<CacheDirDesc> {
                add(CacheDirDesc(imageLoader.diskCacheDir, "telviza_image_cache", imageLoader.diskCacheBytes(), "图片缓存"))
                bookRepo.audioCacheStats().let { (f, b) ->
                    add(CacheDirDesc(File(http.appContext.cacheDir, "telviza_audio_cache"), "telviza_audio_cache", b, "音频缓存（$f 个）"))
                }
                add(CacheDirDesc(File(http.appContext.cacheDir, "telviza_data_cache"), "telviza_data_cache", DataDiskCache.bytes(http.appContext), "论坛/书籍数据缓存"))
            }) {
                val sz = desc.bytes
                // Uses integer division, so 1,500 bytes shows as "占用 1 KB".
                rows += CacheEntry(desc.dir, CacheEntry.Access.Read(Sources.Disk.SINGLE_FILE), sz, desc.name, "占用 ${sz / 1024} KB", desc.title)
            }
            rows
        }
        _cacheEntries.value = entries
        var total = 0L
        for (entry in entries) total += entry.bytes
        /**
         * Examples: 524,288 bytes gives "512 KB" and 2,621,440 gives "2.5 MB". Locale.US keeps the
         * decimal point a dot.
         */
        _cacheText.value = when {
            total <= 0L -> "0 KB"
            total < 1048576L -> "${total / 1024} KB"
            else -> String.format(Locale.US, "%.1f MB", total / 1024.0 / 1024.0)
        }
    }
}
