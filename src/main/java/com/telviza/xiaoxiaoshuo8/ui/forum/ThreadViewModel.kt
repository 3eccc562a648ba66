/*
 * Drives one forum thread screen: it loads pages of posts into a state flow, polls the last page
 * for new posts, and tracks the thread's favorite status and an in-progress comment. Each load
 * bumps a request generation and runs as the single loadJob, so polls and older loads that finish
 * late can be told apart and dropped. Page changes, post and floor jumps, and refresh all cancel
 * the running load before calling load, because load itself does nothing while a load is active.
 * Comment state is mirrored into the SavedStateHandle on every change and restored from it in
 * init.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.core.AppError
import com.telviza.xiaoxiaoshuo8.data.ForumRepository
import com.telviza.xiaoxiaoshuo8.data.ThreadFavorite
import com.telviza.xiaoxiaoshuo8.data.discuz.DiscuzParser
import com.telviza.xiaoxiaoshuo8.data.discuz.PcPostDetails
import com.telviza.xiaoxiaoshuo8.model.ForumPost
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

class ThreadViewModel(
    internal val repo: ForumRepository,
    internal val tid: String,
    jumpPid: String,
    savedState: SavedStateHandle = SavedStateHandle(),
) : ViewModel() {
    internal val savedState = savedState

    internal val _state = MutableStateFlow<UiState<Paged<ForumPost>>>(UiState.Loading)
    val state: StateFlow<UiState<Paged<ForumPost>>> = _state.asStateFlow()
    internal val _subject = MutableStateFlow("")
    val subject: StateFlow<String> = _subject.asStateFlow()
    /**
     * With extraBufferCapacity 4, up to four one-off events can be buffered before emit has to
     * suspend.
     */
    internal val _events = MutableSharedFlow<ThreadEvent>(extraBufferCapacity = 4)
    val events: SharedFlow<ThreadEvent> = _events.asSharedFlow()

    /** 静默轮询发现的新楼 pid。 */
    private val _appendedPids = MutableSharedFlow<List<String>>(replay = 1)
    /**
     * replay = 1 makes a collector that subscribes late still receive the most recent batch of
     * appended pids.
     */
    val appendedPids: SharedFlow<List<String>> = _appendedPids.asSharedFlow()

    /** 当前帖子的收藏状态；未知表示尚未成功核对或请求失败。 */
    internal val _favorite = MutableStateFlow<ThreadFavorite>(ThreadFavorite.Unknown)
    val favorite: StateFlow<ThreadFavorite> = _favorite.asStateFlow()

    /** 当前在执行收藏动作的账号。 */
    internal var favoriteActionUid: String? = null
    internal var favoriteJob: Job? = null
    /**
     * Incremented for each favorite action, so a job can tell whether a newer action has replaced
     * it.
     */
    internal var favoriteRevision = 0L
    internal val _commentState: MutableStateFlow<CommentState>
    val commentState: StateFlow<CommentState>

    internal var loadJob: Job? = null

    /** 以帖内楼层倒序（查看最新楼）。不持久化。 */
    var reverse = false
        internal set

    /** 只看某个用户；非 null 时按该用户过滤楼层，并持久化到 [savedState]。 */
    var authorFilter: String? = savedState.get<String>("author_filter")


    internal val pollIntervalMs = 5_000L

    private var pollJob: Job? = null

    internal val detailGraceMs = 250L

    /** 请求代次。每次 load 都递增；异步结果返回时只有和当前代次一致才生效。 */
    internal var requestGeneration = 0L

    internal var scrollRevision = 0L

    internal var scrollPid: String? = null

    internal var scrollIsComment = false

    internal var scrollPreservePosition = false

    internal var pendingCommentPid: String? = null

    /** 为 true 时轮询把最后一页新出现的楼层直接追加到列表。 */
    internal var liveTail = false

    init {
        val pid = savedState.get<String>("comment_pid").orEmpty()
        val author = savedState.get<String>("comment_author").orEmpty()
        val floor = savedState.get<String>("comment_floor").orEmpty()
        val draft = savedState.get<String>("comment_draft").orEmpty()
        // The panel is only reopened when a target pid was saved, because a comment panel without
        // a target cannot submit.
        val open = savedState.get<Boolean>("comment_open") == true && pid.isNotBlank()
        // 中断的提交无法确定是否已发出，按 Uncertain 恢复；Failed 恢复为泛化的 Unknown 错误。
        val restoredPhase: CommentPhase = when (savedState.get<String>("comment_phase")) {
            "failed" -> CommentPhase.Failed(AppError.Unknown(null))
            "uncertain", "submitting" -> CommentPhase.Uncertain
            else -> CommentPhase.Idle
        }
        // A blank saved pid yields no target; author and floor may still be empty strings here.
        val target = pid.takeIf { it.isNotBlank() }?.let { CommentTarget(it, author, floor) }
        val initial = CommentState(target, draft, open, if (open) restoredPhase else CommentPhase.Idle)
        // Writing the restored state back normalizes the saved keys at once, for example a saved
        // "submitting" phase is rewritten as "uncertain".
        persistCommentState(initial)
        _commentState = MutableStateFlow(initial)
        commentState = _commentState.asStateFlow()

        // A non-blank jumpPid means the screen opened on a specific post, so the author filter is
        // dropped to keep that post from being filtered out.
        if (jumpPid.isBlank()) {
            refresh()
        } else {
            if (authorFilter != null) {
                authorFilter = null
                savedState["author_filter"] = null
            }
            load(page = 1, keepContent = false, pid = jumpPid)
        }
        // The favorite state follows the account: refetched on every login, switch and logout.
        viewModelScope.launch { AccountWatcher(this@ThreadViewModel).run() }
    }

    /**
     * 拉取一页 PC 端原始正文，用于补回大图、完整原文与编辑记录。
     * 失败时返回 null，不影响楼层展示。
     */
    internal suspend fun fetchDetails(
        page: Int, reverse: Boolean, authorId: String?,
    ): PcPostDetails? {
        return try {
            // The boolean order is passed on as 1 for reverse and 0 for normal.
            repo.completePosts(tid, page, if (reverse) 1 else 0, authorId)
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
    internal fun mergeDetails(
        posts: List<ForumPost>,
        details: PcPostDetails,
    ): List<ForumPost> {
        val bodies = details.bodies

        // Posts keep their order and count; each one is matched to PC data by pid, and a pid with
        // no PC data keeps its mobile values except that its images still go through dedupeImages.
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

    internal suspend fun pollForUpdates() {
        // Skipped while a load is running, and when there is no content to compare against.
        if (loadJob?.isActive == true) return
        val current = _state.value.contentOrNull ?: return
        val startGen = requestGeneration
        val observed = try {
            // Always fetches the page numbered by the current totalPages in normal order with the
            // active author filter, whatever page or order is on screen.
            repo.thread(tid, current.totalPages, 0, authorFilter)
        } catch (e: CancellationException) { throw e }
          catch (t: Throwable) { return }
        // A load started during this request has bumped the generation, so this result is stale
        // and is dropped.
        if (startGen != requestGeneration) return
        val latestTotal = maxOf(observed.totalPages, current.totalPages)
        // Without liveTail only the page count can grow: for example, with 3 pages known and 4
        // observed, the state becomes totalPages 4 and the items are left unchanged.
        if (!liveTail) {
            if (latestTotal > current.totalPages) {
                _state.value = UiState.Content(
                    current.copy(totalPages = latestTotal),
                    refreshing = false,
                )
            }
            return
        }

        // 只追加最后一页中本地尚未出现的楼层。
        val seen = current.items.mapTo(mutableSetOf()) { it.pid }
        val additions = observed.posts.filterNot { it.pid in seen }
        // Nothing changes when there are no unseen pids and the page count is the same, so the
        // state is not re-emitted.
        if (additions.isEmpty() && latestTotal == current.totalPages) return

        _state.value = UiState.Content(
            current.copy(
                items = current.items + additions,
                page = maxOf(current.page, observed.page),
                totalPages = latestTotal,
            ),
            refreshing = false,
        )
        if (additions.isNotEmpty()) {
            _appendedPids.tryEmit(additions.map { it.pid })
        }
    }

    /**
     * @param keepContent true 且已有内容时保留旧内容并标记刷新中；否则保留旧内容但不标记，
     *                    没有旧内容时显示 Loading。
     * @param pid 要定位的楼层 pid；[quoteTarget] 为引用定位的目标，[focusFloor] 为要定位的楼层号。
     * @param reverse 本次载入的楼层顺序，默认沿用当前顺序。
     */
    internal fun load(
        page: Int,
        keepContent: Boolean,
        focusFloor: Int? = null,
        pid: String? = null,
        quoteTarget: QuoteLocator.Target? = null,
        reverse: Boolean = this.reverse,
        preservePosition: Boolean = false,
    ) {
        // A second load is ignored rather than queued, which is why the public entry points cancel
        // loadJob first.
        if (loadJob?.isActive == true) return
        // Every load takes a new generation; results from an older load or poll that finish later
        // are dropped by the generation checks in loadThread.
        val loadGeneration = ++requestGeneration
        val old = _state.value.contentOrNull
        // Old content is always kept while loading; keepContent only decides whether it is marked
        // as refreshing.
        _state.value = if (keepContent && old != null) UiState.Content(old, refreshing = true)
        else old?.let { UiState.Content(it, refreshing = false) } ?: UiState.Loading
        loadJob = viewModelScope.launch {
            loadThread(focusFloor, pid, quoteTarget, page, reverse, loadGeneration, old, preservePosition)
        }
    }

    fun goToPage(page: Int) {
        if (page < 1) return
        loadJob?.cancel()
        val old = _state.value.contentOrNull
        // Old content is only marked as refreshing if there is any; with none, load shows Loading.
        load(page, keepContent = old != null)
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
        load(page = 1, keepContent = old != null, pid = pid)
    }

    /** 跳到帖内第 [floor] 楼：按楼层二分定位所在页。 */
    fun jumpToFloor(floor: Int) {
        if (floor < 1) return
        if (authorFilter != null) {
            authorFilter = null
            savedState["author_filter"] = null
        }
        loadJob?.cancel()
        // Always loads page 1; finding the page that holds the floor is left to loadThread.
        load(page = 1, keepContent = _state.value.contentOrNull != null, focusFloor = floor)
    }

    /** 在当前账号下执行收藏动作；账号或收藏版本变化后结果作废。 */
    fun runFavoriteAction(action: FavoriteAction) {
        // The uid is captured now, so a later account switch can be detected against
        // favoriteActionUid.
        val uid = repo.account.value.uid
        // Only one favorite action runs at a time; starting one cancels the previous job.
        favoriteJob?.cancel()
        favoriteActionUid = uid
        val revision = ++favoriteRevision
        favoriteJob = viewModelScope.launch { applyFavoriteActionBody(uid, revision, action) }
    }

    fun refresh() {
        // Reloads the page currently shown, or page 1 when no content has loaded yet.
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
        // Idempotent: a non-null pollJob means polling is already on, so repeated calls with the
        // same flag do nothing.
        if (active == (pollJob != null)) return
        if (active) {
            pollJob = viewModelScope.launch {
                runPollingActive(this)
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
        // Submitting and Uncertain both block a resubmit, because the earlier attempt may already
        // have been posted.
        if (!current.open || current.phase == CommentPhase.Submitting || current.phase == CommentPhase.Uncertain || draft.isBlank() || current.draft.isBlank() || current.draft.length > 200) return
        setCommentState(current.copy(phase = CommentPhase.Submitting, draft = draft))
        viewModelScope.launch {
            val next = try {
                repo.addComment(tid, target.pid, draft)
                pendingCommentPid = target.pid
                _events.emit(ThreadEvent.Message(R.string.forum_comment_added))
                // On success the target, draft and open flag are all cleared, so the panel closes.
                CommentState(null, "", false, CommentPhase.Idle)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                // Failure copies the state current at this moment, not the one captured before the
                // request, and keeps the trimmed draft for a retry.
                _commentState.value.copy(phase = CommentPhase.Failed(t.toAppException().error))
            }
            setCommentState(next)
            // Only a successful post refreshes the thread, so that the new comment shows up.
            if (next.phase == CommentPhase.Idle) refresh()
        }
    }

}
