/*
 * Builds the reading-history list from the repository's in-memory progress cache, joins each entry
 * with its shelf book (if any) and a reading percent, and publishes the result as a UiState flow.
 * reload cancels any earlier load so only the newest snapshot writes state. removeAll chains
 * deletes so each waits for the one before it, marks URLs as deleting, flushes, then reloads
 * quietly. restore writes progress back and reloads. Any failure other than cancellation becomes
 * UiState.Error.
 */
package com.telviza.xiaoxiaoshuo8.ui.book

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.telviza.xiaoxiaoshuo8.data.BookRepository
import com.telviza.xiaoxiaoshuo8.data.jieqi.JieqiSite
import com.telviza.xiaoxiaoshuo8.model.Book
import com.telviza.xiaoxiaoshuo8.model.ReadingHistoryItem
import com.telviza.xiaoxiaoshuo8.ui.base.UiState
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 阅读历史页：
 *  - 数据源是 repo.progress 的内存 cache，正在删除中的 URL 会被过滤掉。
 *  - 显示顺序：updatedAt 倒序 —— 最近读的在最前。
 *  - 单条 / 全选删除：把 URL 标记为删除中再 flush，就是「从历史移除」本身。
 *    删除后可选「撤回」走 restore(items) 把 ReadProgress 原样塞回去（Undo）。
 */
class ReadingHistoryViewModel(private val repo: BookRepository) : ViewModel() {

    private val _state = MutableStateFlow<UiState<List<ReadingHistoryItem>>>(UiState.Loading)
    val state: StateFlow<UiState<List<ReadingHistoryItem>>> = _state.asStateFlow()

    /**
     * Holds the latest delete job so the next removeAll can run after it.
     */
    private var mutationJob: Job? = null
    private var loadJob: Job? = null

    init { reload(true) }

    fun reload(showLoading: Boolean) {
        // A slower, older load could otherwise finish last and overwrite newer results.
        loadJob?.cancel()
        if (showLoading) _state.value = UiState.Loading
        loadJob = viewModelScope.launch {
            try {
                val items = withContext(Dispatchers.IO) {
                    val progress = repo.progress
                    // 在 cache 锁内取快照，跳过正在删除的条目
                    val entries = synchronized(progress.cache) {
                        progress.cache.entries
                            .filter { it.key !in progress.localDeletingUrls }
                            .sortedByDescending { it.value.updatedAt }
                            .map { it.key to it.value }
                    }
                    entries.map { (url, p) ->
                        val cached = repo.shelf[url]   // 同步内存索引，未命中返 null
                        // Computed for every entry, since it is needed both when the shelf book
                        // has a blank cover and when the URL has no shelf entry at all.
                        val coverFromEntry = JieqiSite.guessCover(url)
                        val book: Book = cached?.book?.let {
                                // 优先用 shelf 上的标题，缺则回落 progress.bookTitle
                                val titleFromShelf = it.title.ifBlank { p.bookTitle }
                                // 封面缺 → 从 URL 推算
                                val coverFallback = it.cover.ifBlank { coverFromEntry }
                                it.copy(title = titleFromShelf, cover = coverFallback)
                            }
                            ?: Book(url, p.bookTitle, cover = coverFromEntry)
                        // percent:优先用 progress.chapterCount,
                        // 缺省回退到 shelf 落库的 knownChapterCount。都无效则 -1(不显示)
                        val total = when {
                            // A non-positive count on either side is treated as unknown, which
                            // avoids dividing by zero below.
                            p.chapterCount > 0     -> p.chapterCount
                            cached != null && cached.knownChapterCount > 0 -> cached.knownChapterCount
                            else -> null
                        }
                        // With chapterIndex 4, ratio 0.5 and total 10, this gives (4.5 / 10) * 100
                        // = 45. An index past the total is clamped to 100.
                        val percent = if (total == null) -1 else {
                            val idx = p.chapterIndex.coerceAtLeast(0)
                            val ratio = p.ratio.coerceIn(0f, 1f)
                            (((idx + ratio) / total) * 100f).toInt().coerceIn(0, 100)
                        }
                        ReadingHistoryItem(url, p, book, percent)
                    }
                }
                // Empty carries null here, so the screen gets no message for an empty history.
                _state.value = if (items.isEmpty()) UiState.Empty(null)
                               else UiState.Content(items)
            } catch (ce: CancellationException) {
                // Rethrown so that a load cancelled by a newer reload ends quietly instead of
                // showing an error.
                throw ce
            } catch (t: Throwable) {
                _state.value = UiState.Error(t.toAppException().error)
            }
        }
    }

    /** 单条删除 / 全选删除：批量删 progress（不动 shelf）。 */
    fun removeAll(items: List<ReadingHistoryItem>) {
        if (items.isEmpty()) return
        // Each delete waits for the one still pending before it runs.
        val previous = mutationJob
        mutationJob = viewModelScope.launch {
            try {
                // join returns whether the earlier job finished, failed or was cancelled, so one
                // failed delete does not block the ones queued after it.
                previous?.join()
                withContext(Dispatchers.IO) {
                    // 互斥保护：先把要删除且仍在本地 cache 中的 URL 标记进 localDeletingUrls，
                    // 防止同步把刚清空的条目"重新长回来"；然后 flush。
                    val urls = items.map { it.bookUrl }
                    val progress = repo.progress
                    if (urls.isNotEmpty()) {
                        synchronized(progress.cache) {
                            for (url in urls) {
                                // URLs that are no longer in the cache are not marked.
                                if (progress.cache.containsKey(url)) progress.localDeletingUrls.add(url)
                            }
                        }
                        progress.flush()
                    }
                }
                // Loading is not shown, so the list stays on screen. The marked URLs drop out
                // through the filter in reload.
                reload(showLoading = false)
            } catch (ce: CancellationException) {
                throw ce
            } catch (t: Throwable) {
                _state.value = UiState.Error(t.toAppException().error)
            }
        }
    }

    /** 撤回：把刚删掉的 ReadProgress 原样写回。 */
    fun restore(items: List<ReadingHistoryItem>) {
        if (items.isEmpty()) return
        // Runs on the calling thread, so the cache already holds the entries when reload takes its
        // snapshot.
        items.forEach { repo.saveProgress(it.bookUrl, it.progress) }
        // The flush runs in the repository's scope rather than viewModelScope, so it is not tied
        // to this ViewModel's lifetime. reload does not wait for it.
        repo.prefetchScope.launch { repo.progress.flush() }
        reload(showLoading = false)
    }
}
