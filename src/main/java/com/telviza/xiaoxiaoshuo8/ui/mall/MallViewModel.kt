/*
 * Holds the bookstore's list for one category tab and publishes it as a StateFlow of Loading,
 * Content, Empty or Error. Each load cancels the previous job and takes a new generation number.
 * It then shows the tab's cached rows, or fetches the category's list page through the repository
 * and turns it into rows. A result or error from a request that is no longer the newest is
 * discarded, and only successful loads fill the cache.
 */
package com.telviza.xiaoxiaoshuo8.ui.mall

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.telviza.xiaoxiaoshuo8.AppContainer
import com.telviza.xiaoxiaoshuo8.data.BookRepository
import com.telviza.xiaoxiaoshuo8.data.jieqi.JieqiSite
import com.telviza.xiaoxiaoshuo8.ui.base.UiState
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** 书城：当前分类 Tab 与它的书籍列表；每个 Tab 加载过的行缓存在内存里。 */
class MallViewModel(private val repo: BookRepository) : ViewModel() {

    val _categoryIndex = MutableStateFlow(0)
    val categoryIndex: StateFlow<Int> = _categoryIndex.asStateFlow()

    val _state = MutableStateFlow<UiState<List<BookRow>>>(UiState.Loading)
    val state: StateFlow<UiState<List<BookRow>>> = _state.asStateFlow()

    /** Tab index → rows of its last successful load. */
    val cache = HashMap<Int, List<BookRow>>()

    var job: Job? = null

    // 每次请求递增，用于丢弃过期请求的结果
    var requestGeneration = 0L

    init {
        load(0, force = false)
    }

    /**
     * Shows tab [index]. Without force a cached list is shown as it is; with force the tab is
     * fetched again while its cached rows stay on screen as refreshing content.
     */
    fun load(index: Int, force: Boolean) {
        // Cancelling is not enough alone: a fetch that has already returned could still write, so
        // the generation check below also guards the result.
        job?.cancel()
        val requestId = ++requestGeneration
        val cached = cache[index]
        if (!force && cached != null) {
            // A cached empty list shows Empty, not Loading.
            _state.value = if (cached.isEmpty()) UiState.Empty(null) else UiState.Content(cached, false)
            return
        }
        // A forced reload with cached rows keeps them on screen with the refreshing flag set; with
        // no rows it shows Loading.
        _state.value = if (cached.isNullOrEmpty()) UiState.Loading else UiState.Content(cached, true)
        // index must be valid for JieqiSite.CATEGORIES; the lookup throws otherwise.
        val category = JieqiSite.CATEGORIES[index]
        job = viewModelScope.launch {
            try {
                val rows = repo.listPageIo(category.path).toRows(scope = "category:" + category.path)
                // A newer load has started, so these rows are neither cached nor shown.
                if (requestId != requestGeneration) return@launch
                cache[index] = rows
                _state.value = if (rows.isEmpty()) UiState.Empty(null) else UiState.Content(rows, false)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling a job is never shown as an error state.
                throw e
            } catch (e: Throwable) {
                // Errors from outdated requests are dropped, like their results.
                if (requestId == requestGeneration) {
                    _state.value = UiState.Error(e.toAppException().error)
                }
            }
        }
    }

    class Factory(private val container: AppContainer) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            MallViewModel(container.bookRepository) as T
    }
}
