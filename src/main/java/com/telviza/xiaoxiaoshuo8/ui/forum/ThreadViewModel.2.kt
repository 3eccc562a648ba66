/*
 * Backs a forum thread screen: it loads one page of posts through the repository, optionally
 * merges PC-side details into them, and exposes the result as a StateFlow of UiState<Paged>. Every
 * accepted load bumps requestGeneration, and late results from superseded requests are dropped by
 * comparing against it. Polling reuses that counter and also skips while a load is running. When
 * the loaded page is the last one in forward, unfiltered order, polling appends newly seen posts
 * and reports their pids. Comment composer state is mirrored into SavedStateHandle on every
 * change, and favorite status is fetched once at construction.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telviza.xiaoxiaoshuo8.core.AppError
import com.telviza.xiaoxiaoshuo8.data.ForumRepository
import com.telviza.xiaoxiaoshuo8.data.ThreadFavorite
import com.telviza.xiaoxiaoshuo8.data.discuz.DiscuzParser
import com.telviza.xiaoxiaoshuo8.data.discuz.PcPostDetails
import com.telviza.xiaoxiaoshuo8.model.ForumPost
import com.telviza.xiaoxiaoshuo8.ui.base.Paged
import com.telviza.xiaoxiaoshuo8.ui.base.UiState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A blank jumpPid means a normal load of the current page; a non-blank one loads page 1 focused on
 * that pid. The default SavedStateHandle starts empty, so nothing is restored unless the caller
 * supplies one.
 */
class ThreadViewModel(
    private val repo: ForumRepository,
    private val tid: String,
    jumpPid: String,
    savedState: SavedStateHandle = SavedStateHandle(),
) : ViewModel() {
    private val savedState = savedState

    private val _state = MutableStateFlow<UiState<Paged>>(UiState.Loading)
    val state: StateFlow<UiState<Paged>> = _state.asStateFlow()
    private val _subject = MutableStateFlow("")
    val subject: StateFlow<String> = _subject.asStateFlow()
    /**
     * replay = 4 lets a collector that subscribes late still receive up to the last four events.
     */
    private val _events = MutableSharedFlow<ForumEvent>(replay = 4)
    val events: SharedFlow<ForumEvent> = _events.asSharedFlow()

    /** 静默轮询发现的新楼 pid。 */
    private val _appendedPids = MutableSharedFlow<List<String>>(replay = 1)
    /**
     * replay = 1 keeps only the most recent batch, so a collector that subscribes after a poll
     * still sees it.
     */
    val appendedPids: SharedFlow<List<String>> = _appendedPids.asSharedFlow()

    /** 当前帖子的收藏状态；未知表示尚未成功核对或请求失败。 */
    private val _favorite = MutableStateFlow<ThreadFavorite>(ThreadFavorite.Unknown)
    val favorite: StateFlow<ThreadFavorite> = _favorite.asStateFlow()

    /** 当前在执行收藏动作的账号。 */
    private var favoriteActionUid: String? = null
    private var favoriteJob: Job? = null
    private var favoriteRevision = 0L
    /**
     * These have no initializer because the initial value is rebuilt from savedState in init.
     */
    private val _commentState: MutableStateFlow<CommentState>
    val commentState: StateFlow<CommentState>

    private var loadJob: Job? = null

    /** 以帖内楼层倒序（查看最新楼）。不持久化。 */
    var reverse = false
        private set

    /** 只看某个用户；非 null 时按该用户过滤楼层，并持久化到 [savedState]。 */
    var authorFilter: String? = savedState.get<String>("author_filter")
        set(value) {
            field = value
            savedState["author_filter"] = value
        }


    /**
     * Polling happens only between setPollingActive(true) and setPollingActive(false).
     */
    private val pollIntervalMs = 5_000L

    private var pollJob: Job? = null

    /**
     * This is the maximum wait for PC details before falling back to the mobile-parsed posts.
     */
    private val detailGraceMs = 250L

    /** 请求代次。每次 load 都递增；异步结果返回时只有和当前代次一致才生效。 */
    private var requestGeneration = 0L

    /**
     * It is bumped once per completed pid-targeted load, so repeating a jump to the same pid still
     * counts as a new scroll request.
     */
    private var scrollRevision = 0L

    private var scrollPid: String? = null

    private var scrollIsComment = false

    private var scrollPreservePosition = false

    private var pendingCommentPid: String? = null

    /** 为 true 时轮询把最后一页新出现的楼层直接追加到列表。 */
    private var liveTail = false

    init {
        val pid = savedState.get<String>("comment_pid").orEmpty()
        val author = savedState.get<String>("comment_author").orEmpty()
        val floor = savedState.get<String>("comment_floor").orEmpty()
        val draft = savedState.get<String>("comment_draft").orEmpty()
        // The composer counts as open only with a non-blank pid; for example, comment_open = true
        // with an empty pid restores as closed.
        val open = savedState.get<Boolean>("comment_open") == true && pid.isNotBlank()
        // 中断的提交无法确定是否已发出，按 Uncertain 恢复；Failed 恢复为泛化的 Unknown 错误。
        val restoredPhase: CommentPhase = when (savedState.get<String>("comment_phase")) {
            "failed" -> CommentPhase.Failed(AppError.Unknown(null))
            "uncertain", "submitting" -> CommentPhase.Uncertain
            else -> CommentPhase.Idle
        }
        val target = pid.takeIf { it.isNotBlank() }?.let { CommentTarget(it, author, floor) }
        // A closed composer always restores as Idle, whatever phase was saved.
        val initial = CommentState(target, draft, open, if (open) restoredPhase else CommentPhase.Idle)
        // Writing back normalizes savedState, so a saved "submitting" is stored again as
        // "uncertain". persistCommentState only touches savedState, which is why it can run before
        // _commentState is assigned.
        persistCommentState(initial)
        _commentState = MutableStateFlow(initial)
        commentState = _commentState.asStateFlow()

        // State is still Loading at this point, so refresh() resolves to page 1.
        if (jumpPid.isBlank()) {
            refresh()
        } else {
            if (authorFilter != null) {
                authorFilter = null
                savedState["author_filter"] = null
            }
            load(page = 1, keepStale = false, pid = jumpPid)
        }
        // A failed favorite lookup leaves Unknown. Cancellation is rethrown so that clearing the
        // scope is not swallowed.
        viewModelScope.launch {
            _favorite.value = try {
                repo.threadFavorite(tid)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                ThreadFavorite.Unknown
            }
        }
    }

    /**
     * 拉取一页 PC 端原始正文，用于补回大图、完整原文与编辑记录。
     * 失败时返回 null，不影响楼层展示。
     */
    private suspend fun fetchDetails(
        page: Int, order: Int, focusPid: String?,
    ): PcPostDetails? {
        return try {
            repo.completePosts(tid, page, order, focusPid)
        } catch (e: CancellationException) { throw e }
          catch (t: Throwable) {
            // 详情只决定完整原文与编辑记录的补全，失败时直接放弃。
            null
          }
    }

    /**
     * 把 PC 端补回的标题、正文、编辑记录和大图合到移动端解析结果上。
     * 补回的图与已有的图合并后去重。
     */
    private fun mergeDetails(
        posts: List<ForumPost>,
        details: PcPostDetails,
    ): List<ForumPost> {
        // Details are keyed by pid, and posts with no matching entry keep their mobile title, body
        // and edit info.
        val bodies = details.bodies

        return posts.map { post ->
            val hd = details.images[post.pid].orEmpty()
            val bodyRow = bodies[post.pid]
            // PC 端标题非空时使用，否则沿用移动端的标题。
            val subject = bodyRow?.first?.takeIf { it.isNotBlank() }
            val fullSubject = subject ?: post.subject
            // 原文补不到时沿用移动端的正文。
            val fullHtml = bodyRow?.second?.takeIf { it.isNotBlank() }
                ?: post.messageHtml
            post.copy(
                messageHtml = fullHtml,
                edited = details.edits[post.pid] ?: post.edited,
                images = DiscuzParser.dedupeImages(post.images + hd),
                attachmentState = if (hd.isNotEmpty()) ForumPost.AttachmentState.None else post.attachmentState,
                subject = fullSubject,
            )
        }
    }

    private suspend fun pollForUpdates() {
        // Skipping while a load runs avoids racing its result; the startGen check below covers
        // loads that start during the request.
        if (loadJob?.isActive == true) return
        val current = _state.value.contentOrNull ?: return
        val startGen = requestGeneration
        val observed = try {
            // Polling re-reads the last known page in forward order (0) under the current author
            // filter.
            repo.thread(tid, current.totalPages, 0, authorFilter)
        } catch (e: CancellationException) { throw e }
          catch (t: Throwable) { return }
        if (startGen != requestGeneration) return
        // maxOf keeps totalPages from shrinking. For example, with a current total of 3 and an
        // observed 4 while not in liveTail, only totalPages becomes 4.
        val latestTotal = maxOf(observed.totalPages, current.totalPages)
        if (!liveTail) {
            if (latestTotal > current.totalPages) {
                _state.value = UiState.Content(
                    current.copy(totalPages = latestTotal),
                    stale = false,
                )
            }
            return
        }

        // 只追加最后一页中本地尚未出现的楼层。
        val seen = current.items.mapTo(mutableSetOf()) { it.pid }
        // For example, local pids {a, b} against fetched [a, b, c] give additions [c], which are
        // appended and emitted.
        val additions = observed.posts.filterNot { it.pid in seen }
        if (additions.isEmpty() && latestTotal == current.totalPages) return

        _state.value = UiState.Content(
            current.copy(
                items = current.items + additions,
                page = maxOf(current.page, observed.page),
                totalPages = latestTotal,
            ),
            stale = false,
        )
        if (additions.isNotEmpty()) {
            _appendedPids.tryEmit(additions.map { it.pid })
        }
    }

    /**
     * @param keepStale true 且已有内容时保留旧内容并标记 stale；否则保留旧内容但不标记，
     *                  没有旧内容时显示 Loading。
     * @param pid 要定位的楼层 pid；[target] 为引用定位的目标。
     * @param reverse 本次载入的楼层顺序，默认沿用当前顺序。
     */
    private fun load(
        page: Int,
        keepStale: Boolean,
        focusFloor: Int? = null,
        pid: String? = null,
        target: QuoteLocator.Target? = null,
        reverse: Boolean = this.reverse,
        focusAtTop: Boolean = false,
    ) {
        // A second call is dropped while a load runs. goToPage and jumpToPost cancel loadJob
        // first, and cancel makes isActive false at once.
        if (loadJob?.isActive == true) return
        // The increment happens before launch, so an earlier in-flight result already sees a
        // mismatch when it returns.
        val loadGeneration = ++requestGeneration
        val old = _state.value.contentOrNull
        _state.value = if (keepStale && old != null) UiState.Content(old, stale = true)
        else old?.let { UiState.Content(it, stale = false) } ?: UiState.Loading
        loadJob = viewModelScope.launch {
            // The snapshot keeps the detail merge and liveTail consistent with the filter the
            // request was made with.
            val authorFilterSnapshot = authorFilter
            val observed = try {
                repo.thread(tid, page, if (reverse) 1 else 0, authorFilterSnapshot)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                // Only the current generation may write. With existing content, the error is
                // hidden and the old page is shown un-stale.
                if (loadGeneration == requestGeneration) {
                    _state.value = old?.let { UiState.Content(it, stale = false) }
                        ?: UiState.Error(AppError.Unknown(t))
                }
                return@launch
            }
            if (loadGeneration != requestGeneration) return@launch
            // 详情补全只在未过滤时进行，且最多等待 detailGraceMs。
            val posts = if (authorFilterSnapshot == null) {
                // Both a timeout and a failed fetch yield null here. fetchDetails rethrows the
                // timeout's CancellationException, and withTimeoutOrNull turns it into null.
                withTimeoutOrNull(detailGraceMs) { fetchDetails(observed.page, if (reverse) 1 else 0, pid) }
                    ?.let { mergeDetails(observed.posts, it) } ?: observed.posts
            } else observed.posts
            // This second check is needed because the detail wait suspended.
            if (loadGeneration != requestGeneration) return@launch
            // For example, page 5 of 5, forward and unfiltered, enables liveTail; reverse order or
            // any author filter disables it.
            liveTail = !reverse && authorFilterSnapshot == null && observed.page >= observed.totalPages
            _state.value = UiState.Content(Paged(posts, observed.page, observed.totalPages), stale = false)
            if (pid != null) {
                scrollPid = pid
                scrollIsComment = false
                scrollPreservePosition = target != null
                scrollRevision++
            }
        }
    }

    /**
     * Pages below 1 are ignored.
     */
    fun goToPage(page: Int) {
        if (page < 1) return
        // Cancelling first keeps the guard in load from dropping this request.
        loadJob?.cancel()
        val old = _state.value.contentOrNull
        load(page, keepStale = old != null)
    }

    /**
     * 跳到帖内某一楼：载入并定位该楼。
     */
    fun jumpToPost(pid: String) {
        if (pid.isBlank()) return
        // 先清掉"只看某人"过滤，避免目标楼层被滤掉。
        if (authorFilter != null) {
            authorFilter = null
            savedState["author_filter"] = null
        }
        loadJob?.cancel()
        val old = _state.value.contentOrNull
        load(page = 1, keepStale = old != null, pid = pid)
    }

    fun refresh() {
        // It reloads the current page, or page 1 when there is no content yet.
        goToPage(_state.value.contentOrNull?.page ?: 1)
    }

    fun setCommentState(next: CommentState) {
        _commentState.value = next
        persistCommentState(next)
    }

    fun persistCommentState(next: CommentState) {
        savedState["comment_pid"] = next.target?.pid
        savedState["comment_author"] = next.target?.author
        savedState["comment_floor"] = next.target?.floor
        savedState["comment_draft"] = next.draft
        savedState["comment_open"] = next.open
        // 只持久化阶段名；Failed 不保存错误本身。
        savedState["comment_phase"] = when (next.phase) {
            CommentPhase.Idle -> "idle"; CommentPhase.Submitting -> "submitting"
            CommentPhase.Uncertain -> "uncertain"; is CommentPhase.Failed -> "failed"
        }
    }

    fun setPollingActive(active: Boolean) {
        // A non-null pollJob means polling is on, so repeated calls with the same value do
        // nothing.
        if (active == (pollJob != null)) return
        if (active) {
            pollJob = viewModelScope.launch {
                // delay comes first, so the first poll runs 5 seconds after activation.
                while (isActive) { delay(pollIntervalMs); pollForUpdates() }
            }
        } else {
            pollJob?.cancel()
            pollJob = null
        }
    }

    fun submitComment() {
        val current = _commentState.value
        val target = current.target ?: return
        val draft = current.draft.trim()
        // Closed composers, submissions already in flight or uncertain, blank drafts, and drafts
        // longer than 200 characters are rejected. The length is measured on the untrimmed draft.
        if (!current.open || current.phase == CommentPhase.Submitting || current.phase == CommentPhase.Uncertain || draft.isBlank() || current.draft.isBlank() || current.draft.length > 200) return
        // Setting Submitting before launching makes a second call return at the guard above.
        setCommentState(current.copy(phase = CommentPhase.Submitting, draft = draft))
        viewModelScope.launch {
            val next = try {
                repo.postComment(tid, target.pid, draft)
                pendingCommentPid = target.pid
                // On success the composer is closed and cleared, and the target is dropped.
                CommentState(null, "", false, CommentPhase.Idle)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                // Failure copies the latest state rather than `current`, so the draft is kept
                // while the phase becomes Failed.
                _commentState.value.copy(phase = CommentPhase.Failed(AppError.Unknown(t)))
            }
            // Either outcome is persisted through setCommentState.
            setCommentState(next)
        }
    }

}
