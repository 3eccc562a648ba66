/*
 * Loads one forum section's thread list and publishes it as a UiState, replacing the content on
 * page 1 and appending later pages. refresh runs on creation and cancels any running load before
 * loading page 1. A failure while content is shown keeps that content and is sent once through
 * error. A generation counter drops the results of superseded requests.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telviza.xiaoxiaoshuo8.core.AppError
import com.telviza.xiaoxiaoshuo8.data.ForumRepository
import com.telviza.xiaoxiaoshuo8.model.ForumThread
import com.telviza.xiaoxiaoshuo8.ui.base.Paged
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

/**
 * 分区帖子列表 VM。发布加载状态（加载中 / 错误 / 空 / 有数据），多页时追加并按 tid 去重。
 */
class ThreadListViewModel(
    private val repo: ForumRepository,
    private val fid: String,
) : ViewModel() {

    private val _state = MutableStateFlow<UiState<Paged<ForumThread>>>(UiState.Loading)
    val state: StateFlow<UiState<Paged<ForumThread>>> = _state.asStateFlow()

    /** 已有内容时加载失败发出的一次性错误；保留已显示内容，不切换为全屏错误。 */
    private val _error = MutableSharedFlow<AppError>(extraBufferCapacity = 1)
    val error: SharedFlow<AppError> = _error.asSharedFlow()

    private var sort: ThreadSort = ThreadSort.LastPost
    /**
     * Every accepted load increments this. Each coroutine compares its captured id against it to
     * tell whether it is still the newest request.
     */
    private var requestGeneration = 0L
    private var loadJob: Job? = null

    init {
        refresh()
    }

    /**
     * 加载指定页。第 1 页 = 刷新，替换已有内容；后续页追加并去重。
     * @param keepContent 已有内容时是否以刷新中状态保留显示。
     */
    fun load(pageNum: Int, keepContent: Boolean) {
        // Calls made while a load is running are ignored. refresh gets past this by cancelling
        // loadJob first, which makes isActive false at once.
        if (loadJob?.isActive == true) return
        val requestId = ++requestGeneration
        val existing = _state.value.contentOrNull
        _state.value = when {
            keepContent && existing != null -> UiState.Content(existing, refreshing = true)
            existing != null -> UiState.Content(existing, refreshing = false)
            else -> UiState.Loading
        }

        loadJob = viewModelScope.launch {
            try {
                val orderBy = sort.orderBy
                val filter = if (orderBy != null) "lastpost" else null
                val page = repo.threadList(fid, pageNum, filter, orderBy)
                if (requestId != requestGeneration) return@launch  // 过期请求
                val threads = if (pageNum > 1 && existing != null) {
                    // Existing tids seed the set, and seen.add returns false for repeats. So
                    // existing [1,2,3] plus page [3,4] gives [1,2,3,4].
                    val seen = existing.items.mapTo(HashSet()) { it.tid }
                    existing.items + page.threads.filter { seen.add(it.tid) }
                } else {
                    page.threads
                }
                // With no threads at all the state becomes Empty. Otherwise the page total is
                // raised to at least 1, so a reported 0 becomes 1.
                _state.value = if (threads.isEmpty()) {
                    UiState.Empty(null)
                } else {
                    UiState.Content(
                        Paged(threads, page.page, page.totalPages.coerceAtLeast(1)),
                        refreshing = false,
                    )
                }
            } catch (t: Throwable) {
                // Cancellation is rethrown so that refresh's cancel() ends the coroutine rather
                // than being shown as an error.
                if (t is CancellationException) throw t
                if (requestId != requestGeneration) return@launch
                val error = t.toAppException().error
                // Content already on screen stays, with refreshing cleared, and the error goes out
                // once through error. Without content, the whole state becomes Error.
                if (existing != null) {
                    _state.value = UiState.Content(existing, refreshing = false)
                    _error.tryEmit(error)
                } else {
                    _state.value = UiState.Error(error)
                }
            }
        }
    }

    fun refresh() {
        val keep = _state.value is UiState.Content
        loadJob?.cancel()
        load(1, keep)
    }
}
