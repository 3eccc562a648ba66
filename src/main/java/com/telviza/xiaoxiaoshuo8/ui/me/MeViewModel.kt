package com.telviza.xiaoxiaoshuo8.ui.me

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import coil.util.DrawableUtils
import com.telviza.xiaoxiaoshuo8.AppContainer
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.data.BookRepository
import com.telviza.xiaoxiaoshuo8.data.ForumRepository
import com.telviza.xiaoxiaoshuo8.data.local.AppPrefsStore
import com.telviza.xiaoxiaoshuo8.net.OkHttpEngine
import com.telviza.xiaoxiaoshuo8.ui.img.ImageLoader
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class MeViewModel(
    private val bookRepo: BookRepository,
    private val forumRepo: ForumRepository,
    private val imageLoader: ImageLoader,
    private val http: OkHttpEngine,
    private val appPrefs: AppPrefsStore,
) : ViewModel() {
    private val _ui = MutableStateFlow(MeUiState())
    val ui: StateFlow<MeUiState> = _ui.asStateFlow()

    private val _events = MutableSharedFlow<MeEvent>(extraBufferCapacity = 1)
    val events: SharedFlow<MeEvent> = _events.asSharedFlow()

    private val _clearingCache = MutableStateFlow(false)
    private val cacheLock = Mutex()

    fun clearCache(kind: CacheKind) {
        // Set before launching so the busy state shows at once, even while this call waits for the
        // lock behind an earlier clear.
        _clearingCache.value = true
        viewModelScope.launch {
            try {
                // Clears run one at a time; each re-reads cache state only after its own work
                // ends.
                cacheLock.withLock {
                    try {
                        withContext(Dispatchers.IO) {
                            when (kind) {
                                CacheKind.CHAPTER -> bookRepo.clearTemporaryChapterCache()
                                CacheKind.CATALOG -> bookRepo.clearCatalogCache()
                                CacheKind.IMAGE -> {
                                    imageLoader.memory.evictAll()
                                    DrawableUtils.clearCacheFiles(imageLoader.diskDir)
                                }
                                // With no disk cache this does nothing, yet still shows the
                                // success toast.
                                CacheKind.HTTP -> http.diskCache?.evictAll()
                                CacheKind.EXPORT -> bookRepo.clearExports()
                            }
                        }
                        _events.emit(MeEvent.Toast(R.string.me_cache_cleared))
                    } catch (cancelled: CancellationException) {
                        // Rethrow cancellation so the generic catch below never reports a
                        // cancelled clear as a failure toast and the coroutine stays cancelled.
                        throw cancelled
                    } catch (e: Exception) {
                        _events.emit(MeEvent.Toast(R.string.me_cache_clear_failed))
                    }
                    // Runs after both success and failure.
                    readCacheState()
                }
            } finally {
                // Reset in finally so cancellation or failure never leaves the busy flag stuck.
                _clearingCache.value = false
            }
        }
    }

class Factory(private val container: AppContainer) : ViewModelProvider.Factory {
    /**
     * Always builds a MeViewModel, whatever modelClass asks for.
     */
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
