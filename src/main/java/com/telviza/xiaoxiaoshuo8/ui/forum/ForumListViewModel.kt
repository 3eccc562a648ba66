/*
 * Backs a forum list screen that shows one ForumListMode (threads, replies, favorites, notices,
 * private messages or search) as ForumListRow items, and exposes the list state, the search
 * cooldown seconds and one-shot errors as flows. load fetches page 1 and replaces the list, while
 * loadMore appends later pages. Both check loadGeneration, which every load bumps, so results from
 * a superseded request are dropped. Search mode starts empty, loads only once keyword is nonblank
 * and never pages. Every other mode loads as soon as the model is built.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.telviza.xiaoxiaoshuo8.AppContainer
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.core.AppError
import com.telviza.xiaoxiaoshuo8.data.ForumRepository
import com.telviza.xiaoxiaoshuo8.model.MyThread
import com.telviza.xiaoxiaoshuo8.ui.base.UiState
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class ForumListViewModel(
    private val repo: ForumRepository,
    initialMode: ForumListMode,
    private val searchFid: String?,
    internal val savedState: SavedStateHandle,
) : ViewModel() {
    /**
     * The mode is restored by matching a saved name against the enum names; a missing or unknown
     * name falls back to initialMode.
     */
    internal val _mode = MutableStateFlow(
        savedState.get<String>(MODE_KEY)
            ?.let { name -> ForumListMode.entries.firstOrNull { it.name == name } }
            ?: initialMode,
    )
    val mode: StateFlow<ForumListMode> = _mode.asStateFlow()

    /**
     * Search starts Empty because no keyword exists yet; other modes start Loading because init
     * calls load.
     */
    internal val _state = MutableStateFlow<UiState<List<ForumListRow>>>(
        if (_mode.value == ForumListMode.Search) UiState.Empty() else UiState.Loading,
    )
    val state: StateFlow<UiState<List<ForumListRow>>> = _state.asStateFlow()

    /**
     * Seeded with the current remaining seconds so the value is correct before the countdown loop
     * first runs.
     */
    private val _searchCooldownSeconds =
        MutableStateFlow(repo.searchCooldown.remainingSeconds())
    val searchCooldownSeconds: StateFlow<Int> = _searchCooldownSeconds.asStateFlow()

    /**
     * Two extra buffer slots let up to two errors wait for a slow collector before emit suspends;
     * with no replay, an error emitted while nobody collects is lost.
     */
    private val _errors = MutableSharedFlow<AppError>(extraBufferCapacity = 2)
    val errors: SharedFlow<AppError> = _errors.asSharedFlow()

    internal var keyword = ""
    private var page = 1
    /**
     * Each load captures the incremented value, and async results compare against it before
     * writing state.
     */
    internal var loadGeneration = 0L
    /**
     * Size of page 1, used by loadMore as the threshold for deciding whether a later page was
     * full.
     */
    private var firstPageSize = 0
    private var endReached = false
    internal var loadJob: Job? = null
    private var moreJob: Job? = null

    init {
        if (_mode.value != ForumListMode.Search) {
            load()
        } else {
            viewModelScope.launch {
                // collectLatest cancels a running countdown and starts a fresh one whenever
                // options emits.
                repo.searchCooldown.options.collectLatest {
                    // Tick the remaining cooldown down once per second until it reaches zero.
                    while (true) {
                        val s = repo.searchCooldown.remainingSeconds()
                        _searchCooldownSeconds.value = s
                        if (s == 0) break
                        delay(1000L)
                    }
                }
            }
        }
    }

    fun load() {
        // In Search mode a running search is left alone instead of restarted; other modes always
        // cancel and refetch.
        if (_mode.value == ForumListMode.Search && loadJob?.isActive == true) return
        loadJob?.cancel()
        moreJob?.cancel()
        val gen = ++loadGeneration
        page = 1
        firstPageSize = 0
        // Marking the end up front for Search makes loadMore a no-op for search results.
        endReached = _mode.value == ForumListMode.Search
        if (_mode.value == ForumListMode.Search && keyword.isBlank()) {
            _state.value = UiState.Empty()
            return
        }
        val current = _state.value.contentOrNull
        // Non-search modes keep existing rows visible with a refreshing flag; search always falls
        // back to Loading.
        _state.value = if (current != null && _mode.value != ForumListMode.Search) {
            UiState.Content(current, refreshing = true)
        } else {
            UiState.Loading
        }
        loadJob = viewModelScope.launch {
            try {
                val rows = fetch(_mode.value, 1)
                if (gen != loadGeneration) return@launch
                firstPageSize = rows.size
                // An empty first page marks the end, so loadMore will not request page 2.
                if (rows.isEmpty()) endReached = true
                _state.value = if (rows.isEmpty()) UiState.Empty() else UiState.Content(rows, refreshing = false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                if (gen != loadGeneration) return@launch
                _state.value = UiState.Error(e.toAppException().error)
            }
        }
    }

    /**
     * A failure is reported through errors, but the list reloads either way.
     */
    fun unfavorite(favId: String) {
        viewModelScope.launch {
            try {
                repo.unfavoriteThread(favId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                _errors.emit(e.toAppException().error)
            }
            load()
        }
    }

    /**
     * Search ignores the page argument and queries with keyword and searchFid instead.
     */
    private suspend fun fetch(mode: ForumListMode, page: Int): List<ForumListRow> = when (mode) {
        ForumListMode.MyThreads -> repo.myThreads(page).map { toRow(it, R.drawable.ic_forum, null) }
        // The reply's pid becomes the target only when positive; zero or negative gives null.
        ForumListMode.MyReplies -> repo.myReplies(page).map { thread ->
            toRow(thread, R.drawable.ic_reply, thread.lastReplyPid.takeIf { it > 0L }?.toString())
        }
        // Only this mode fills favoriteId on its rows.
        ForumListMode.Favorites -> repo.requireLoginThen { repo.myThreadFavorites(page) }.map { item ->
            ForumListRow(
                id = item.tid,
                primary = item.subject,
                secondary = item.timeText,
                targetTid = item.tid,
                favoriteId = item.favoriteId,
            )
        }
        ForumListMode.Notices -> {
            // A notice shows unread only if the server flags it and the repository has no local
            // read record; the page is marked read after mapping, so the flags reflect the state
            // before this fetch.
            val notices = repo.notices(page, latest = false)
            notices.map { notice ->
                ForumListRow(
                    id = notice.id,
                    primary = notice.text,
                    secondary = notice.timeText,
                    preview = notice.subject,
                    iconRes = if (notice.avatar.isBlank()) R.drawable.ic_notice else null,
                    avatar = notice.avatar.takeIf { it.isNotBlank() },
                    avatarFallback = notice.authorName,
                    unread = notice.isUnread && !repo.isNoticeRead(notice.id),
                    targetTid = notice.targetTid,
                    targetPid = notice.targetPid,
                )
            }.also { repo.markNoticesRead(notices) }
        }
        ForumListMode.PmList -> repo.pmList(page, latest = false).map { pm ->
            ForumListRow(
                id = pm.plid,
                primary = pm.toUsername,
                secondary = joinMeta(summary(pm.lastMessage), pm.timeText),
                iconRes = null,
                avatar = pm.avatar,
                avatarFallback = pm.toUsername,
                unread = pm.isUnread,
                targetUid = pm.toUid,
                targetName = pm.toUsername,
            )
        }
        ForumListMode.Search -> repo.search(keyword, searchFid).map { row ->
            ForumListRow(
                id = row.tid,
                primary = row.subject,
                secondary = joinMeta(row.forumName, row.author, row.timeText),
                targetTid = row.tid,
            )
        }
    }

    /**
     * Blank parts are dropped before joining, so ("Forum", "", "3h") gives "Forum · 3h".
     */
    private fun joinMeta(vararg parts: String): String =
        parts.filter { !it.isBlank() }.joinToString(" · ")

    private fun toRow(thread: MyThread, icon: Int, pid: String?) = ForumListRow(
        id = thread.tid,
        primary = thread.subject,
        secondary = joinMeta(thread.forumName, thread.timeText),
        preview = thread.preview,
        iconRes = icon,
        targetTid = thread.tid,
        targetPid = pid,
    )

    fun loadMore() {
        // Paging is refused once the end is reached or while either a page or a full load is in
        // flight.
        if (endReached || moreJob?.isActive == true || loadJob?.isActive == true) return
        val nextPage = page + 1
        val requestId = loadGeneration
        moreJob = viewModelScope.launch {
            // With no content there is nothing to append to, so the job ends without fetching.
            val current = _state.value.contentOrNull ?: return@launch
            // Ids already shown are collected so overlapping pages do not add duplicate rows.
            val known = current.mapTo(HashSet()) { it.id }
            try {
                val items = fetch(_mode.value, nextPage)
                if (requestId != loadGeneration) return@launch
                val fresh = items.filter { it.id !in known }
                // For example, with firstPageSize 20, a next page of 20 items with 5 new ones
                // appends them and advances page. A page of 12 items appends its new rows but sets
                // endReached. A page with no new ids only sets endReached.
                if (fresh.isNotEmpty() && items.size >= firstPageSize) {
                    page = nextPage
                    _state.value = UiState.Content(current + fresh, false)
                    return@launch
                }
                endReached = true
                if (fresh.isNotEmpty()) {
                    _state.value = UiState.Content(current + fresh, false)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                // A failed page leaves the current list untouched.
            }
        }
    }

    /**
     * The extras overload builds the handle from CreationExtras so a saved MODE_KEY value can be
     * read; the plain overload passes an empty handle, so the constructor mode always applies
     * there.
     */
    class Factory(
        private val container: AppContainer,
        private val mode: ForumListMode,
        private val searchFid: String?,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ForumListViewModel(container.forumRepository, mode, searchFid, SavedStateHandle()) as T

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
            ForumListViewModel(container.forumRepository, mode, searchFid, extras.createSavedStateHandle()) as T
    }

    companion object {
        private const val MODE_KEY = "forum_list_mode"
    }
}
