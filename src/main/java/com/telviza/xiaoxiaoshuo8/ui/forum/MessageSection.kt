/*
 * Holds a paged, id-deduplicated list of forum rows and publishes it as a StateFlow. request
 * fetches pages in the scope and commits rows, page and end flag only if no newer request started;
 * publish then cuts the list to visibleCount and emits a snapshot, persisting counts through the
 * callbacks.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import com.telviza.xiaoxiaoshuo8.ui.base.toAppException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class MessageSection<T>(
    private val scope: CoroutineScope,
    internal val previewSize: Int = Int.MAX_VALUE,
    initialVisibleCount: Int = previewSize,
    private val saveVisibleCount: (Int) -> Unit = { _ -> },
    page: Int,
    private val savePageCount: (Int) -> Unit,
    private val fetch: suspend (page: Int, refresh: Boolean) -> List<T>,
    private val toRow: (T) -> ForumListRow,
    private val onAccepted: (List<T>) -> Unit = { _ -> },
) {
    private val _state = MutableStateFlow(MessageSectionState())
    val state: StateFlow<MessageSectionState> = _state.asStateFlow()

    internal var rows: List<ForumListRow> = emptyList()
    // Never below previewSize: with previewSize 5 a restored count of 3 becomes 5.
    internal var visibleCount = initialVisibleCount.takeIf { it >= previewSize } ?: previewSize
    // Negative restored pages start from 0.
    private var page = page.takeIf { it >= 0 } ?: 0
    internal var endReached = false
    internal var job: Job? = null
    internal var failedRefresh = true
    // 单调递增的请求序号。新请求会递增它，旧的还在飞的请求看到 generation 不等于自己的 callId，
    // 就直接放弃写状态。
    private var generation: Long = 0

    // A load-more is ignored while a job runs; a refresh cancels it and bumps generation.
    fun request(refresh: Boolean) {
        if (!refresh && job?.isActive == true) return
        job?.cancel()
        val callId = ++generation
        failedRefresh = refresh
        _state.value = _state.value.copy(
            loading = true,
            refreshing = refresh,
            error = null,
        )
        job = scope.launch {
            try {
                // Refresh reloads pages 1 through max(page, 1) from scratch; load-more fetches
                // only the next page.
                val firstPage = if (refresh) 1 else page + 1
                val lastPage = if (refresh) maxOf(page, 1) else firstPage
                var nextRows = if (refresh) emptyList() else rows
                var loadedPage = if (refresh) 0 else page
                var endedByEmpty = false
                val acceptedRaw = mutableListOf<T>()
                for (currentPage in firstPage..lastPage) {
                    val incoming = fetch(currentPage, refresh)
                    if (callId != generation) return@launch
                    // Duplicate and already-held ids are dropped; raw items still go to
                    // onAccepted.
                    val mapped = incoming.map(toRow).distinctBy { it.id }
                    val existingIds = nextRows.map { it.id }.toSet()
                    val fresh = mapped.filterNot { it.id in existingIds }
                    acceptedRaw += incoming
                    nextRows = nextRows + fresh
                    loadedPage = currentPage
                    endedByEmpty = fresh.isEmpty()
                    // A page with no new ids ends the loop and sets endReached: refreshing three
                    // pages where page 2 adds nothing stops at 2.
                    if (endedByEmpty || currentPage == lastPage) break
                }
                if (callId != generation) return@launch
                onAccepted(acceptedRaw)
                rows = nextRows
                page = loadedPage
                savePageCount(page)
                endReached = endedByEmpty
                // Load-more widens the window by ten while rows lie beyond it, e.g. 20 of 35
                // becomes 30, capped at Int.MAX_VALUE.
                if (!refresh && visibleCount < rows.size) {
                    visibleCount = (visibleCount.toLong() + 10L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                }
                publish(loaded = true)
            } catch (t: Throwable) {
                // Cancellation is rethrown; only the current request's failures reach the state.
                if (t is CancellationException) throw t
                if (callId != generation) return@launch
                _state.value = _state.value.copy(
                    loading = false,
                    refreshing = false,
                    error = t.toAppException().error,
                )
            }
        }
    }

    internal fun publish(loaded: Boolean) {
        saveVisibleCount(visibleCount)
        val visible = rows.take(visibleCount)
        // More remains if rows are hidden or the end was not reached; unread counts all rows, not
        // just visible ones.
        val hasMore = visibleCount < rows.size || !endReached
        val expanded = visibleCount > previewSize
        _state.value = MessageSectionState(
            rows = visible,
            loading = false,
            refreshing = false,
            loaded = loaded,
            hasMore = hasMore,
            expanded = expanded,
            unreadCount = rows.count { it.unread },
        )
    }
}
