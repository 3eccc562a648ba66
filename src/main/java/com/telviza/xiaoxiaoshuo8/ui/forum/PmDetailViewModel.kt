/*
 * Shows a private-message conversation with one uid. It loads the cached or freshly fetched
 * history, trimmed from the newest end to a cost budget. It also pages in older messages on
 * request, polls the latest page, and sends messages optimistically. Every list change goes
 * through a PmTimeline and is then pushed to state by publishTimeline. A generation counter,
 * raised only by load, lets launched jobs drop results from a superseded load, and a mutex
 * serializes refreshLatest. window must be set before load or loadMore do anything.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.telviza.xiaoxiaoshuo8.data.ForumRepository
import com.telviza.xiaoxiaoshuo8.data.local.PmHistorySnapshot
import com.telviza.xiaoxiaoshuo8.model.PmMessage
import com.telviza.xiaoxiaoshuo8.ui.base.UiState
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PmDetailViewModel(
    private val repo: ForumRepository,
    val toUid: String,
) : ViewModel() {
    private val _state = MutableStateFlow<UiState<List<PmMessage>>>(UiState.Loading)
    val state: StateFlow<UiState<List<PmMessage>>> = _state.asStateFlow()
    private val _sendResult = MutableStateFlow<PmSendResult?>(null)
    val sendResult: StateFlow<PmSendResult?> = _sendResult.asStateFlow()
    private val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending.asStateFlow()

    /** 分页窗口预算；未设置时不加载。 */
    var window: Window? = null
    /**
     * Raised only in load; each job captures it and discards its result if the value has changed
     * by the time the fetch returns.
     */
    private var generation = 0L
    private var loadJob: Job? = null
    private var moreJob: Job? = null
    private val latestMutex = Mutex()
    /**
     * Holds the displayed messages; every mutation below is followed by publishTimeline so state
     * matches it.
     */
    private val timeline = PmTimeline()
    /** 已无更旧消息可加载。 */
    private var endReached = false

    fun load() {
        val budget = window ?: return
        // Once content is shown, further calls do nothing, while Loading, Empty or Error states
        // allow another load.
        if (_state.value is UiState.Content) return
        loadJob?.cancel()
        moreJob?.cancel()
        val requested = ++generation
        _state.value = UiState.Loading
        loadJob =
            viewModelScope.launch {
                try {
                    // With no cache, pmDetail is called and the cache is read again; if it is
                    // still null, the seed is empty with hasOlder false.
                    val cached = repo.cachedPmDetail(toUid) ?: run {
                        repo.pmDetail(toUid) // 无缓存时先拉取一次，再读缓存
                        repo.cachedPmDetail(toUid)
                    }
                    val bounded = prepareBatch(budget, cached?.messages.orEmpty(), cached?.hasOlder == true, null)
                    if (requested != generation) return@launch
                    endReached = !bounded.hasOlder
                    timeline.merge(bounded.messages)
                    publishTimeline()
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Throwable) {
                    if (requested != generation) return@launch
                    _state.value = UiState.Error(cause.toAppException().error)
                }
            }
    }

    // 每 2s 拉取一次最新一页；加载或发送进行中时跳过。
    suspend fun pollLatest() {
        // Runs until the calling coroutine's job is inactive; delay also throws on cancellation.
        while (coroutineContext[Job]?.isActive != false) {
            delay(2_000)
            if (loadJob?.isActive == true || _sending.value) continue
            // Loading and Error states are skipped, so polling never overwrites a failure or a
            // load in progress.
            if (_state.value is UiState.Content || _state.value is UiState.Empty) refreshLatest()
        }
    }

    fun loadMore() {
        val budget = window ?: return
        if (endReached) return
        // The oldest displayed pmid is the paging bound; with nothing displayed there is nothing
        // to page from.
        val first = timeline.messages().firstOrNull() ?: return
        if (loadJob?.isActive == true || moreJob?.isActive == true || _sending.value) return
        val requested = generation
        moreJob =
            viewModelScope.launch {
                try {
                    // An empty seed with hasOlder true makes prepareBatch start paging from
                    // first.pmid.
                    val bounded = prepareBatch(budget, emptyList(), true, first.pmid)
                    if (requested != generation) return@launch
                    endReached = !bounded.hasOlder
                    timeline.merge(bounded.messages)
                    publishTimeline()
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Throwable) {
                    // 加载较旧消息失败时忽略，保留已显示的私信。
                }
            }
    }

    fun send(message: String) {
        // The reply target is the newest displayed message, so an empty conversation cannot send.
        val replyTo = timeline.messages().lastOrNull()?.pmid
        if (message.isBlank() || replyTo == null || _sending.value || loadJob?.isActive == true) return
        // The pending message appears at once, before the network call.
        val sent = timeline.send(message, replyTo, repo.account.value.uid)
        publishTimeline()
        _sending.value = true
        viewModelScope.launch {
            try {
                repo.sendPm(toUid, message)
                // The entry may have been created before the account uid was known, so a blank uid
                // is filled in after success.
                val finalized = if (sent.uid.isBlank()) {
                    sent.copy(uid = repo.account.value.uid)
                } else {
                    sent
                }
                timeline.sent(finalized)
                publishTimeline()
                _sendResult.value = PmSendResult.Sent(message)
                // Pulls the latest page so that newer messages after the send get merged.
                refreshLatest()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Throwable) {
                // The entry is marked failed rather than removed, so it stays visible.
                timeline.failed(sent)
                publishTimeline()
                _sendResult.value = PmSendResult.Failed(cause.toAppException().error)
            } finally {
                _sending.value = false
            }
        }
    }

    private fun publishTimeline() {
        val messages = timeline.messages()
        _state.value = if (messages.isEmpty()) UiState.Empty() else UiState.Content(messages)
    }

    /** 串行拉取最新一页并合并较新的消息；失败时静默忽略。 */
    internal suspend fun refreshLatest() {
        latestMutex.withLock {
            try {
                val requested = generation
                // Generation is read before the fetch so a load that starts meanwhile makes this
                // result stale.
                val latest = repo.pmDetail(toUid)
                if (requested != generation) return
                val current = timeline.messages()
                val currentIds = current.mapTo(HashSet()) { it.pmid }
                // Only numeric pmids count; non-numeric ones are ignored, and an empty list gives
                // null.
                val newestVisibleId = current.mapNotNull { it.pmid?.toLongOrNull() }.maxOrNull()
                val candidates = latest.messages.toMutableList()
                // 最新页含有比已显示更新的消息时，从缓存向前补齐到已显示的最新消息为止。
                if (newestVisibleId != null &&
                    latest.messages.any { (it.pmid?.toLongOrNull() ?: 0L) > newestVisibleId }
                ) {
                    // Fills the gap: cached pages, then pmOlder pages, are added until one reaches
                    // a pmid at or below newestVisibleId or no older page exists. For example, if
                    // 20 is displayed and the latest page starts at 40, paging continues until
                    // some pmid is 20 or less.
                    var snapshot: PmHistorySnapshot? = repo.cachedPmDetail(toUid)
                    while (snapshot != null && snapshot.messages.isNotEmpty()) {
                        val messages = snapshot.messages
                        candidates.addAll(messages)
                        if (messages.any { (it.pmid?.toLongOrNull() ?: 0L) <= newestVisibleId } || !snapshot.hasOlder) {
                            break
                        }
                        val before = messages.first().pmid
                        snapshot = repo.pmOlder(toUid, before)
                        // A page that begins at the requested bound made no progress, so the loop
                        // stops by throwing.
                        if (snapshot.messages.firstOrNull()?.pmid == before) {
                            throw IllegalStateException("No progress syncing new messages")
                        }
                    }
                }
                if (requested != generation) return
                // Keeps already displayed ids so they can be updated, plus anything newer; with
                // nothing displayed, everything is kept.
                val newer = candidates.filter {
                    it.pmid in currentIds || newestVisibleId == null || (it.pmid?.toLongOrNull() ?: 0L) > newestVisibleId
                }
                timeline.merge(newer)
                publishTimeline()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Throwable) {
                // 刷新失败时保持当前列表，等待下一次轮询。
            }
        }
    }

    /** 按预算向前补拉较旧消息，返回末尾有界的窗口。 */
    private suspend fun prepareBatch(
        budget: Window,
        seed: List<PmMessage>,
        seedHasOlder: Boolean,
        startId: String?,
    ): Batch {
        var messages = seed
        var hasOlder = seedHasOlder
        // The oldest seed pmid, or startId when the seed is empty.
        var upperBound = messages.firstOrNull()?.pmid ?: startId
        while (hasOlder && underCapacity(budget, messages) && upperBound != null) {
            // 窗口未满且仍有更旧消息时，向前拉取一页。
            val older = repo.pmOlder(toUid, upperBound)
            val seen = messages.mapTo(HashSet()) { it.pmid }
            // 跳过已加载的消息和边界本身。
            val extra = older.messages.filter { it.pmid !in seen && it.pmid != upperBound }
            messages = extra + messages
            hasOlder = older.hasOlder
            // A page that adds nothing while claiming more history would loop forever, so it
            // throws instead.
            if (extra.isEmpty() && hasOlder) {
                throw IllegalStateException("No progress loading message history")
            }
            upperBound = messages.firstOrNull()?.pmid
        }

        // 从末尾向前保留预算内的消息。
        var start = messages.size
        var cost = 0L
        // Walks back from the newest message until the cost reaches limit, so the message that
        // crosses it is kept. With limit 10 and four messages costing 4 each, the newest three are
        // kept (cost 12) and the oldest is dropped.
        while (start > 0 && cost < budget.limit) {
            start--
            cost += cost(budget, messages[start])
        }
        val bounded = messages.subList(start, messages.size).toList()
        // Trimming also counts as older history, so loadMore can fetch the dropped messages later.
        return Batch(bounded, hasOlder || bounded.size < messages.size)
    }

    /**
     * Returns false as soon as the running cost reaches limit; an empty list is under capacity.
     */
    private fun underCapacity(budget: Window, messages: List<PmMessage>): Boolean {
        var cost = 0L
        val limit = budget.limit
        for (message in messages) {
            cost += cost(budget, message)
            if (cost >= limit) return false
        }
        return true
    }

    /**
     * Clamped to at least 1, so zero or negative costs still use up budget and both loops end.
     */
    private fun cost(budget: Window, message: PmMessage): Long =
        budget.cost(message).coerceAtLeast(1).toLong()

    private data class Batch(val messages: List<PmMessage>, val hasOlder: Boolean)

    /** 窗口预算：保留的消息按 [cost] 累计到 [limit] 为止。 */
    class Window(val limit: Long, val cost: (PmMessage) -> Int)

    /**
     * Builds the view model with the repository and the other party's uid, since the constructor
     * takes arguments.
     */
    class Factory(private val repo: ForumRepository, private val toUid: String) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = PmDetailViewModel(repo, toUid) as T
    }
}
