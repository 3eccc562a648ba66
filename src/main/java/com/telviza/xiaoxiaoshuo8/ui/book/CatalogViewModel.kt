/*
 * Builds the catalog screen state for one book. load() fetches chapters through the repository and
 * stores them in contents. emit() projects contents, sort order, collapsed volumes, cached URLs
 * and reading position into the rows published on state. Every user action changes one of those
 * inputs and then calls emit(), so the list is recomputed from scratch each time rather than
 * patched. Each load is tagged with a generation number so that a superseded coroutine drops its
 * results, and the Factory reads the reader theme once, at creation.
 */
package com.telviza.xiaoxiaoshuo8.ui.book

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.telviza.xiaoxiaoshuo8.AppContainer
import com.telviza.xiaoxiaoshuo8.data.BookRepository
import com.telviza.xiaoxiaoshuo8.data.local.ReaderTheme
import com.telviza.xiaoxiaoshuo8.ui.base.UiState
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CatalogViewModel(
    private val repo: BookRepository,
    private val bookUrl: String,
    /** 阅读器当前主题（创建时的快照）。 */
    val readerTheme: ReaderTheme,
) : ViewModel() {

    // 持有上次 load() 的协程以便取消。
    private var loadJob: Job? = null
    // 每次 load() +1。异步回写携带自己那次的 id，陈旧则丢弃。
    private var loadGeneration = 0L

    private val _state = MutableStateFlow<UiState<List<CatalogRow>>>(UiState.Loading)
    val state: StateFlow<UiState<List<CatalogRow>>> = _state.asStateFlow()

    /** 章节排序：升序 / 降序。 */
    var descending: Boolean = false

    // 只存卷+章节。排序/展开/缓存/阅读位置都在读取时投影（见 emit）。
    var contents: CatalogContents = CatalogContents(emptyList())

    /**
     * Presence of an id means the volume is collapsed. load() does not clear this set, so collapse
     * state survives a reload.
     */
    val collapsedVolumes = LinkedHashSet<String>()
    var cachedUrls: Set<String> = emptySet()

    /** 自动定位目标。 */
    val _scrollTarget = MutableStateFlow<String?>(null)
    val scrollTarget: StateFlow<String?> = _scrollTarget.asStateFlow()

    /** 读取进度快照里的阅读位置章节 URL。 */
    var readingUrl: String? = null

    init {
        // 读阅读位置：init 同步读取，load 前已到位。
        val progress = repo.progressOf(bookUrl)
        readingUrl = progress?.chapterUrl
        load()
    }

    /**
     * 投影并发出：按当前 排序 / 折叠 / 缓存标记 / 阅读位置 生成 UiState。
     */
    fun emit() {
        val rows = contents.rows(descending, collapsedVolumes, cachedUrls, readingUrl)
        // A projection with no rows maps to Empty, never to a Content holding an empty list.
        _state.value = if (rows.isEmpty()) {
            UiState.Empty(null)
        } else {
            UiState.Content(rows, false)
        }
    }

    /**
     * 加载目录。章节先投影显示（[BookRepository.bookDetail] 失败才报错），
     * 随后再补算已缓存章节并重新投影。
     */
    fun load() {
        loadJob?.cancel()

        // Example: load 1 is still running and a second load() bumps the generation to 2. The
        // first coroutine's requestId 1 no longer matches, so it returns without writing state.
        val requestId = ++loadGeneration
        // 清上次跳转目标。
        _scrollTarget.value = null

        _state.value = UiState.Loading

        loadJob = viewModelScope.launch {
            // Set once chapters are on screen. A later failure, such as in cachedChapters, then
            // leaves the list visible instead of replacing it with an error.
            var shown = false
            try {
                val detail = repo.bookDetail(bookUrl, forceRefresh = false)
                // load() 可能已被重新调用并换代，陈旧结果直接丢弃。
                if (requestId != loadGeneration) return@launch
                // 章节就绪：先排序投影出来
                val chapterList = detail.chapters
                contents = CatalogContents(chapterList)
                // Reset so cache marks from an earlier chapter list are not shown against the new
                // one.
                cachedUrls = emptySet()
                // 刷新读进度快照
                readingUrl = repo.progressOf(bookUrl)?.chapterUrl
                emit()
                shown = true

                // 章节列表已就绪，再补算哪些章节已缓存。
                val urls = chapterList.map { it.url }
                val cached = repo.cachedChapters(urls)
                if (requestId != loadGeneration) return@launch
                cachedUrls = cached
                emit()
            } catch (e: CancellationException) {
                // Rethrown so that cancellation by a newer load() ends this coroutine instead of
                // reaching the generic handler and surfacing as an error.
                throw e
            } catch (e: Throwable) {
                if (requestId == loadGeneration && !shown) {
                    _state.value = UiState.Error(e.toAppException().error)
                }
            }
        }
    }

    /** 点卷头：折叠或展开该卷。 */
    fun toggleVolume(volume: CatalogRow.VolumeHeader) {
        // remove() returns false when the id was absent, so an expanded volume becomes collapsed
        // and a collapsed one becomes expanded.
        if (!collapsedVolumes.remove(volume.id)) collapsedVolumes.add(volume.id)
        emit()
    }

    fun toggleDescending() {
        descending = !descending
        emit()
    }

    fun expandAll() {
        collapsedVolumes.clear()
        emit()
    }

    fun collapseAll() {
        collapsedVolumes.addAll(contents.rows(descending, cachedUrls, readingUrl).filterIsInstance<CatalogRow.VolumeHeader>().map { it.id })
        emit()
    }

    class Factory(
        private val container: AppContainer,
        private val bookUrl: String,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Theme snapshot taken here; later preference changes do not reach this instance.
            val theme = container.readerPrefs.settings.value.theme
            return CatalogViewModel(container.bookRepository, bookUrl, theme) as T
        }
    }

}
