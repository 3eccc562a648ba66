/*
 * Backs the bookshelf screen by turning the repository's shelf list and per-book reading progress
 * into filtered, sorted rows, a count summary and one-off events. The init collector reruns emit
 * whenever the shelf changes. Each emit rereads the query, sort and update-only flag, so changes
 * to those show only on the next emit. Manual and stale update checks run in viewModelScope
 * through the update sync, and the manual path reports through events and then re-emits.
 */
package com.telviza.xiaoxiaoshuo8.ui.shelf

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.telviza.xiaoxiaoshuo8.AppContainer
import com.telviza.xiaoxiaoshuo8.data.BookRepository
import com.telviza.xiaoxiaoshuo8.data.local.AppPrefsStore
import com.telviza.xiaoxiaoshuo8.data.notification.BookUpdateSync
import com.telviza.xiaoxiaoshuo8.model.ShelfBook
import com.telviza.xiaoxiaoshuo8.ui.base.UiState
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class ShelfViewModel(
    val repo: BookRepository,
    val appPrefs: AppPrefsStore,
    private val bookUpdates: BookUpdateSync,
) : ViewModel() {
    /**
     * Seeded once from the stored preference; later preference changes are not observed here.
     */
    val _sort = MutableStateFlow(appPrefs.shelfSort.value)
    val sort: StateFlow<ShelfSort> = _sort.asStateFlow()

    private val _query = MutableStateFlow("")
    /**
     * Plain var, not a flow, so setting it shows nothing until the next emit, which also clears it
     * when no visible book has an update.
     */
    var onlyUpdates = false
    private var staleCheckJob: Job? = null
    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()
    /**
     * With no replay, events sent while nothing collects are lost; the extra buffer of four lets
     * emit return without waiting on slow collectors.
     */
    private val _events = MutableSharedFlow<ShelfEvent>(extraBufferCapacity = 4)
    val events: SharedFlow<ShelfEvent> = _events.asSharedFlow()
    private val _state = MutableStateFlow<UiState<List<ShelfRow>>>(UiState.Loading)
    val state: StateFlow<UiState<List<ShelfRow>>> = _state.asStateFlow()
    private val _overview = MutableStateFlow(ShelfOverview(0, 0, false))
    val overview: StateFlow<ShelfOverview> = _overview.asStateFlow()

    init {
        viewModelScope.launch { repo.shelf.collect { emit() } }
    }

    fun checkUpdates() {
        // Blocks overlapping manual refreshes, and an empty shelf has nothing to check.
        if (_refreshing.value || repo.shelf.value.isEmpty()) return
        _refreshing.value = true
        viewModelScope.launch {
            try {
                val result = bookUpdates.refreshManually()
                val failure = result.firstError
                // Only a run that checked no books and has an error counts as a failure; three
                // books checked with one error still reports UpdateResult.
                if (result.checkedCount == 0 && failure != null) {
                    _events.emit(ShelfEvent.Failed(failure))
                } else {
                    _events.emit(ShelfEvent.UpdateResult(result))
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                _events.emit(ShelfEvent.Failed(error.toAppException().error))
            } finally {
                // Cleared in finally so any outcome re-enables refresh, then rows are rebuilt even
                // if the shelf flow did not change.
                _refreshing.value = false
                emit()
            }
        }
    }

    fun checkUpdatesIfStale() {
        // Skips while a manual refresh runs or an earlier stale check is still active; errors are
        // swallowed below.
        if (_refreshing.value || staleCheckJob?.isActive == true) return
        if (repo.shelf.value.isEmpty()) return
        staleCheckJob = viewModelScope.launch {
            try {
                bookUpdates.runIfStale()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Throwable) {
                // 自动检查的错误直接忽略，不打断书架浏览。
            }
        }
    }

    fun emit() {
        val books = repo.shelf.value
        // Keyed by book url, so a duplicated url keeps the last lookup.
        val progress = books.associate { it.book.url to repo.progressOf(it.book.url) }
        // Takes the later of the shelf time and the progress time, e.g. 100 and 250 gives 250;
        // with no progress it falls back to lastReadAt.
        fun readAt(book: ShelfBook): Long = maxOf(book.lastReadAt, progress[book.book.url]?.updatedAt ?: 0L)
        val query = _query.value
        var visible = books.filter {
            query.isBlank() ||
                it.book.title.contains(query, ignoreCase = true) ||
                it.book.author.contains(query, ignoreCase = true)
        }
        // Counted before the update-only filter, so the overview covers every query match.
        val availableUpdates = visible.count { it.hasUpdate }
        if (availableUpdates == 0) onlyUpdates = false
        _overview.value = ShelfOverview(
            visible.size,
            availableUpdates,
            onlyUpdates,
        )
        if (onlyUpdates) visible = visible.filter { it.hasUpdate }
        if (visible.isEmpty()) {
            _state.value = UiState.Empty(null)
            return
        }
        val sorted = when (_sort.value) {
            // 按最近阅读时间倒序。
            ShelfSort.RecentRead -> visible.sortedWith(compareByDescending(::readAt))
            ShelfSort.Favorite -> visible.sortedWith(ShelfOrderComparator.ByFavoriteTime)
            ShelfSort.Update -> {
                // 有更新的书排在前面，其余按最近阅读时间倒序。
                visible.sortedWith(
                    compareByDescending<ShelfBook> { it.hasUpdate }
                        .thenByDescending(::readAt)
                )
            }
        }
        _state.value = UiState.Content(sorted.map {
            // 空白章节标题视为没有阅读记录。
            ShelfRow(it, progress[it.book.url]?.chapterTitle?.takeIf { title -> title.isNotBlank() })
        }, false)
    }

    /**
     * Ignores modelClass and always builds a ShelfViewModel, so requesting any other class fails
     * at the cast.
     */
    class Factory(private val container: AppContainer) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ShelfViewModel(container.bookRepository, container.appPrefs, container.bookUpdates) as T
    }
}
