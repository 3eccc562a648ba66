/*
 * Runs keyword searches through the repository and publishes the outcome as a UiState of book
 * rows, alongside the history kept by the history store. Each search cancels the previous job and
 * bumps a generation counter, so only the newest request can write state. Non-empty results are
 * recorded to history and wrapped as one card-style section of rows.
 */
package com.telviza.xiaoxiaoshuo8.ui.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telviza.xiaoxiaoshuo8.data.BookRepository
import com.telviza.xiaoxiaoshuo8.model.BookListPage
import com.telviza.xiaoxiaoshuo8.model.BookSection
import com.telviza.xiaoxiaoshuo8.ui.base.UiState
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException
import com.telviza.xiaoxiaoshuo8.ui.mall.BookRow
import com.telviza.xiaoxiaoshuo8.ui.mall.toRows
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SearchViewModel(
    private val repo: BookRepository,
    private val historyStore: SearchHistoryStore,
) : ViewModel() {

    internal val _state = MutableStateFlow<UiState<List<BookRow>>>(UiState.Empty(null))
    val state: StateFlow<UiState<List<BookRow>>> = _state.asStateFlow()

    val history: StateFlow<List<String>> = historyStore.history

    internal var lastKeyword: String = ""
    internal var job: Job? = null

    // 每次搜索递增，用于丢弃过期请求的结果
    internal var requestGeneration = 0L

    /** 执行搜索；有结果时写入历史记录。 */
    fun search(keyword: String) {
        lastKeyword = keyword
        job?.cancel()
        // The pre-increment gives this call its own id: after a second search the counter is 2, so
        // the first coroutine, holding 1, discards its result even if cancel arrived too late to
        // stop it.
        val requestId = ++requestGeneration
        _state.value = UiState.Loading
        job = viewModelScope.launch {
            try {
                val books = repo.search(keyword)
                if (requestId != requestGeneration) return@launch
                _state.value = when {
                    books.isEmpty() -> UiState.Empty(null)
                    else -> {
                        historyStore.record(keyword)
                        UiState.Content(
                            BookListPage(listOf(BookSection("", books, BookSection.Style.Cards))).toRows(
                                scope = "search:" + keyword,
                            ),
                            false,
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation by a newer search or by the ViewModel scope ends
                // the coroutine instead of showing as an error.
                throw e
            } catch (e: Throwable) {
                // A stale request's failure leaves the newer request's Loading or result
                // untouched.
                if (requestId == requestGeneration) {
                    _state.value = UiState.Error(e.toAppException().error)
                }
            }
        }
    }

    /** 复用上次 keyword 重新执行搜索。 */
    fun retry() = search(lastKeyword)
}
