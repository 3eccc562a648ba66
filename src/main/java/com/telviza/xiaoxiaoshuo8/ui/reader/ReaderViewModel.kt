/*
 * Drives a reader screen: it fetches a book's catalog and chapter text through Chapters, cuts the
 * text into pages with PageSplitter on a background dispatcher, and publishes each state change as
 * one ReaderUi snapshot through emit(). A chapter switch goes loadChapter → paginate →
 * prepaginateNeighbors, and prepareTurn handles page turns that cross a chapter edge. Every async
 * step snapshots loadVersion, layoutVersion or the current URL and drops its result if these have
 * moved on, so a late coroutine never overwrites newer state. Two access-ordered LRU maps hold
 * chapter text and per-chapter pages, and saveProgress is called after each position change.
 */
package com.telviza.xiaoxiaoshuo8.ui.reader

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.telviza.xiaoxiaoshuo8.core.AppError
import com.telviza.xiaoxiaoshuo8.data.local.PageTurnMode
import com.telviza.xiaoxiaoshuo8.data.local.ReaderSettings
import com.telviza.xiaoxiaoshuo8.model.Chapter
import com.telviza.xiaoxiaoshuo8.model.ChapterContent
import com.telviza.xiaoxiaoshuo8.model.ReadProgress
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 阅读页视图模型：章节正文加载、分页（滚动/翻页）、进度保存与邻章预取。 */
class ReaderViewModel(
    val source: Chapters,
    val settings: StateFlow<ReaderSettings>,
    val bookUrl: String,
    val bookTitle: String,
    val paginationDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : ViewModel() {

    /** 已分好页、可直接翻入的相邻章节 */
    data class PreparedNeighbor(
        val url: String,
        val content: ChapterContent,
        val pages: List<ReaderPage>,
    )

    /**
     * Starts with no chapter, no pages and the loading flag set, in the turn mode the settings
     * hold at construction time.
     */
    private val _ui = MutableStateFlow(
        ReaderUi("", "", null, null, null, "", true, null, emptyList(), settings.value.pageTurnMode, 0f, 0L),
    )
    val ui: StateFlow<ReaderUi> = _ui.asStateFlow()

    /**
     * Empty until the catalog fetch in start() succeeds; until then chapter lookups give -1 and
     * footers and progress lack the chapter number.
     */
    var chapters: List<Chapter> = emptyList()
    var currentChapterUrl: String = ""
    var content: ChapterContent? = null
    /**
     * Reading position as a fraction of the chapter, kept in 0..1 by every writer in this class.
     */
    var readRatio: Float = 0f
    var pages: List<ReaderPage> = emptyList()
    var pageIndex: Int = 0
    var turnMode: PageTurnMode = settings.value.pageTurnMode

    /**
     * At most one of each job is live; starting a new one cancels the old one first.
     */
    var loadJob: Job? = null
    var layoutJob: Job? = null
    var neighborJob: Job? = null
    var prepareJob: Job? = null
    var started = false

    /**
     * emit() ORs these three flags into the single busy value the screen shows.
     */
    var loadingChapter = false
    var loadingLayout = false
    var preparingTurn = false
    var preparedNeighbor: PreparedNeighbor? = null

    /** 待定位的搜索命中；下一次分页完成后落到所在页 */
    var pendingSearchHit: BookSearchHit? = null

    /** 单调递增：每次章节加载完成需要重新定位时 +1，供 UI 感知后重新定位滚动。 */
    var positionVersion: Long = 0L

    /** 当前排版参数（视口尺寸、测量器、段间距等）。为 null 表示尚未测得。 */
    var layout: LayoutSpec? = null
        set(value) {
            // Pages are cut for one spec (LayoutSpec.key): a new spec drops them, this chapter's
            // and the neighbours'.
            if (value?.key != field?.key) pageCache.clear()
            field = value
        }
    /** LRU：章节正文缓存（URL → 内容）。上限 5 章 / 1MB 字符，超出按最久未访问逐出。 */
    val contentCache = LinkedHashMap<String, ChapterContent>(5, 0.75f, true)

    /** 正在加载的 (章节URL, 目标进度比例)；加载完成后置空 */
    var pendingTarget: Pair<String, Float>? = null

    /** 单调递增：用来丢弃已被取消或过期的排版结果 */
    var layoutVersion: Long = 0L
    /** 单调递增：用来丢弃被新的章节加载抢占的旧结果 */
    var loadVersion: Long = 0L
    /** LRU：每章分页结果缓存，命中时跳过重新分页。 */
    val pageCache = LinkedHashMap<String, List<ReaderPage>>(3, 0.75f, true)

    /** 给每页页脚补上章节序号/总章数与本章页码 */
    private fun List<ReaderPage>.stampFooter(chapterUrl: String): List<ReaderPage> {
        // Example: with a 10-chapter catalog and this URL at index 2, page 1 of 4 gets footer
        // "3/10   1/4"; with the URL absent or no catalog yet, only "1/4".
        if (isEmpty()) return this
        val chIdx = chapters.indexOfFirst { it.url == chapterUrl }
        val chPrefix = if (chIdx >= 0) "${chIdx + 1}/${chapters.size}" else null
        val n = size
        return mapIndexed { i, p ->
            val parts = listOfNotNull(chPrefix, "${i + 1}/$n")
            p.copy(footer = parts.joinToString("   "))
        }
    }

    /**
     * The previous and next pages also cross chapter edges, taking the last page of the previous
     * chapter or the first page of the next one from preparedNeighbor or pageCache, so the screen
     * can show the page beyond the edge before a turn.
     */
    fun emit() {
        val chIdx = chapters.indexOfFirst { it.url == currentChapterUrl }
        val current = pages.getOrNull(pageIndex)
        // 本章首/末页之外，取已备好的邻章或分页缓存中的上一章末页/下一章首页
        val prev = pages.getOrNull(pageIndex - 1) ?: content?.prevUrl?.let { url ->
            (preparedNeighbor?.takeIf { it.url == url }?.pages ?: pageCache[url])?.lastOrNull()
        }
        val next = pages.getOrNull(pageIndex + 1) ?: content?.nextUrl?.let { url ->
            (preparedNeighbor?.takeIf { it.url == url }?.pages ?: pageCache[url])?.firstOrNull()
        }
        // Example: chapter 3 of 10 on page 2 of 5 in a paged mode gives "3/10   2/5"; scroll mode
        // drops the page part, leaving "3/10".
        val prog = listOfNotNull(
            if (chIdx >= 0) "${chIdx + 1}/${chapters.size}" else null,
            if (turnMode != PageTurnMode.Scroll && pages.isNotEmpty()) "${pageIndex + 1}/${pages.size}" else null,
        ).joinToString("   ")
        _ui.value = ReaderUi(
            currentChapterUrl,
            content?.title ?: "",
            current,
            prev,
            next,
            prog,
            loadingChapter || loadingLayout || preparingTurn,
            loadError,
            content?.paragraphs ?: emptyList(),
            turnMode,
            readRatio,
            positionVersion,
        )
    }
    /**
     * Cleared only when loadChapter starts; a pagination, load or turn failure leaves it set, and
     * prepareTurn then reports BUSY.
     */
    var loadError: AppError? = null

    // The names the reader screen reads these under.
    var ratio: Float by this::readRatio
    var currentUrl: String by this::currentChapterUrl
    val error: AppError? get() = loadError
    val request: Pair<String, Float>? get() = pendingTarget
    val mode: PageTurnMode get() = turnMode

    /** 加载章节目录（首次进入时调用） */
    fun start() {
        // The flag is set before the fetch, so a failed catalog load is not retried by a second
        // start().
        if (started) return
        started = true
        viewModelScope.launch {
            try {
                chapters = source.chapters(bookUrl)
                // Pages cut before the catalog arrived get their chapter index now.
                pages = pages.stampFooter(currentChapterUrl)
                // Cached pages and the prepared neighbour are stamped again too; otherwise
                // flipping into them would show footers without the chapter number.
                for (e in pageCache.entries) e.setValue(e.value.stampFooter(e.key))
                preparedNeighbor = preparedNeighbor?.let { it.copy(pages = it.pages.stampFooter(it.url)) }
                emit()
                // Saved again so the stored progress gains a chapterIndex and chapterCount that
                // were -1 and 0 before the catalog arrived.
                saveProgress()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) { /* 章节目录失败不影响正文 */ }
        }
    }

    /** 加载/跳转到指定章节。[ratio] 为目标位置比例（0..1），非有限值按 0 处理 */
    fun loadChapter(url: String, ratio: Float = 0f) {
        pendingSearchHit = null
        // Runs before currentChapterUrl changes, so it stores the position in the chapter being
        // left.
        saveProgress()
        // Bumping the version first means any load still running fails its version check even if
        // it gets past cancel().
        val version = ++loadVersion
        loadJob?.cancel()
        cancelPagination()
        pendingTarget = url to ratio
        loadingChapter = true
        loadError = null
        emit()
        // 切章期间保留旧排版，新章就绪后再一次提交，避免闪空。
        loadJob = viewModelScope.launch {
            try {
                // A contentCache hit also moves the entry to most recently used, because the map
                // is access-ordered.
                val c = contentCache[url] ?: source.chapter(url, true)
                // A newer loadChapter has taken over, so this result is dropped without touching
                // state.
                if (version != loadVersion) return@launch
                currentChapterUrl = url; content = c
                cacheContent(url, c)
                // Example: NaN gives 0, 1.4 gives 1, 0.3 stays 0.3.
                readRatio = if (ratio.isFinite()) ratio.coerceIn(0f, 1f) else 0f
                // Old pages are kept up to this point; clearing them here forces paginate to cut
                // or fetch from cache for the new chapter.
                pages = emptyList(); pageIndex = 0
                positionVersion++
                loadingChapter = false
                pendingTarget = null
                source.markRead(bookUrl)
                // loadingChapter must already be false, or paginate would just emit and return.
                paginate()
                saveProgress()
                source.prefetch(c.nextUrl)
                source.prefetch(c.prevUrl)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only the newest load may report an error; older ones fail silently.
                if (version == loadVersion) {
                    loadingChapter = false
                    loadError = e.toAppException().error
                    emit()
                }
            }
        }
    }

    /** 滚动模式：UI 上报当前滚动比例以保存进度 */
    fun onScrollRatio(ratio: Float) {
        // Ignored in paged modes, during a load and before any content exists, so a stale scroll
        // report cannot overwrite a freshly set ratio.
        if (turnMode != PageTurnMode.Scroll || loadingChapter || content == null) return
        if (ratio.isFinite()) { readRatio = ratio.coerceIn(0f, 1f); saveProgress() }
    }

    /** 缓存分页结果；LRU 总行数不超过 20000 行，超限逐出最久未访问的其他章节。 */
    fun putPages(url: String, res: List<ReaderPage>) {
        // A single result over 20,000 lines is never cached. The loop below never evicts url
        // itself; example: with three cached chapters of 8,000 lines each and a new 8,000-line
        // result, the two least recently used others go, leaving two entries and 16,000 lines.
        if (res.sumOf { it.lines.size } > 20_000) return
        pageCache[url] = res
        while (pageCache.size > 3 || pageCache.values.sumOf { v -> v.sumOf { it.lines.size } } > 20_000) {
            val oldest = pageCache.keys.firstOrNull { it != url } ?: break
            pageCache.remove(oldest)
        }
    }

    /** 作废进行中的排版、邻章预取与翻页准备 */
    fun cancelPagination() {
        // Bumping the version makes any pagination result still in flight fail its check even if
        // it already passed a cancellation point.
        layoutVersion++
        layoutJob?.cancel()
        neighborJob?.cancel()
        prepareJob?.cancel()
        // Clearing prepareJob here also cancels the caller of prepareTurn, whose finally block
        // then sees it no longer owns prepareJob and skips its reset and emit.
        prepareJob = null
        preparingTurn = false
        preparedNeighbor = null
        loadingLayout = false
    }

    fun paginate() {
        cancelPagination()
        // Scroll mode shows paragraphs, not pages, and a pending chapter load will call paginate
        // itself when done.
        if (turnMode == PageTurnMode.Scroll || loadingChapter) { emit(); return }
        val c = content ?: run { emit(); return }
        val spec = layout ?: run { emit(); return }
        // A zero-sized viewport returns without emitting or setting loadingLayout; a later layout
        // update is expected to call paginate again.
        if (spec.width <= 0f || spec.height <= 0f) return

        // 快照被排版的 URL 与版号，完成时比对，丢弃过期结果。
        val url = currentChapterUrl
        val version = layoutVersion
        // 排版期间 emit 出加载态。
        loadingLayout = true
        emit()
        layoutJob = viewModelScope.launch {
            try {
                // CPU 密集的分页放到分页调度器上执行。
                val res = pageCache[url] ?: withContext(paginationDispatcher) {
                    PageSplitter(spec.width, spec.height, spec.measurer, spec.paragraphSpacing, spec.titleSpacing, spec.titleMeasurer)
                        .split(url, c.title, c.paragraphs)
                }.stampFooter(url)
                // Dropped if cancelPagination ran or the chapter changed while this was computing.
                if (version != layoutVersion || url != currentChapterUrl) return@launch
                pages = res; putPages(url, res)
                // 有待定位的搜索命中时，落到包含该字符的页
                val hit = pendingSearchHit
                // The hit page is the first page with a line in the hit paragraph whose text range
                // covers the hit character offset.
                val hitPage = if (hit == null) -1 else pages.indexOfFirst { page ->
                    page.lines.any { line ->
                        line.paragraphIndex == hit.paragraphIndex &&
                            hit.charOffset >= line.charOffset && hit.charOffset < line.charOffset + line.text.length
                    }
                }
                if (hitPage >= 0) {
                    pageIndex = hitPage
                    // Example: hit on page index 3 of 7 pages (last index 6) gives ratio 0.5; with
                    // one page the divisor is forced to 1 and the ratio is 0.
                    readRatio = hitPage.toFloat() / pages.lastIndex.coerceAtLeast(1)
                    saveProgress()
                } else {
                    // 按比例应用指针
                    pageIndex = (pages.lastIndex.coerceAtLeast(0) * readRatio).roundToInt()
                }
                pendingSearchHit = null
                loadingLayout = false
                emit()
                prepaginateNeighbors()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only an error from the current layout version is shown.
                if (version != layoutVersion) return@launch // 新版已接管，旧错丢弃
                loadingLayout = false
                loadError = e.toAppException().error
                emit()
            }
        }
    }

    /** 翻页模式下，在后台预先分页下一章和上一章 */
    fun prepaginateNeighbors() {
        if (turnMode == PageTurnMode.Scroll) return
        neighborJob?.cancel()
        val c = content ?: return
        val spec = layout ?: return
        if (spec.width <= 0f || spec.height <= 0f) return
        val anchor = currentChapterUrl
        val specKey = spec.key
        neighborJob = viewModelScope.launch {
            // Next chapter first, then previous; chapters already in pageCache are skipped.
            for (url in listOf(c.nextUrl, c.prevUrl)) {
                if (url == null || pageCache.containsKey(url)) continue
                try {
                    // Fetched text is cached even if the pages are later thrown away as stale.
                    val body = contentCache[url] ?: source.chapter(url, true).also { cacheContent(url, it) }
                    val res = withContext(paginationDispatcher) {
                        PageSplitter(spec.width, spec.height, spec.measurer, spec.paragraphSpacing, spec.titleSpacing, spec.titleMeasurer)
                            .split(url, body.title, body.paragraphs)
                    }.stampFooter(url)
                    if (currentChapterUrl != anchor || turnMode == PageTurnMode.Scroll) return@launch
                    // A different spec key means the viewport or fonts changed, so these pages no
                    // longer fit; the layout setter has already cleared pageCache.
                    if (layout?.key != specKey) return@launch
                    putPages(url, res)
                    // Emitting lets the edge page previews in emit() pick up the new neighbour
                    // pages.
                    emit()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // 单章预取失败不影响另一章
                }
            }
        }
    }

    /** 准备向下（[forward] 为 true）/ 向上翻一页：本章内可翻直接就绪；
     *  越过章首/尾时加载并分页相邻章节，就绪后记入 [preparedNeighbor]。 */
    suspend fun prepareTurn(forward: Boolean): PrepareTurnOutcome {
        // BUSY means try later; an unresolved error also blocks turning until a new chapter load
        // clears it.
        if (loadingChapter || loadingLayout || preparingTurn || loadError != null || pages.isEmpty()) {
            return PrepareTurnOutcome.BUSY
        }
        val target = pageIndex + if (forward) 1 else -1
        // Inside the chapter, the turn needs no preparation.
        if (target >= 0 && target < pages.size) return PrepareTurnOutcome.READY
        // No neighbour URL in that direction means the book's first or last chapter.
        val url = (if (forward) content?.nextUrl else content?.prevUrl) ?: return PrepareTurnOutcome.BOUNDARY
        if (preparedNeighbor?.url == url) return PrepareTurnOutcome.READY
        val cachedPages = pageCache[url]
        val cachedContent = contentCache[url]
        // Both text and pages must be cached, since PreparedNeighbor carries the content the
        // screen will show after the turn.
        if (cachedPages != null && cachedPages.isNotEmpty() && cachedContent != null) {
            neighborJob?.cancel()
            preparedNeighbor = PreparedNeighbor(url, cachedContent, cachedPages)
            return PrepareTurnOutcome.READY
        }
        val spec = layout ?: return PrepareTurnOutcome.BUSY
        val anchor = currentChapterUrl
        val loadVer = loadVersion
        val layoutVer = layoutVersion
        // prepareJob holds the caller's own coroutine job, so cancelPagination or a chapter load
        // cancels this suspended call.
        val job = coroutineContext[Job]
        neighborJob?.cancel()
        prepareJob = job
        preparingTurn = true
        emit()
        try {
            val body = contentCache[url] ?: source.chapter(url, true)
            val res = withContext(paginationDispatcher) {
                PageSplitter(spec.width, spec.height, spec.measurer, spec.paragraphSpacing, spec.titleSpacing, spec.titleMeasurer)
                    .split(url, body.title, body.paragraphs)
            }.stampFooter(url)
            var outcome = PrepareTurnOutcome.BUSY
            // Anything that changed the chapter, layout or mode during the fetch makes the result
            // stale; it is then neither cached nor prepared and BUSY is returned, as it is for an
            // empty split.
            if (loadVer == loadVersion && layoutVer == layoutVersion && currentChapterUrl == anchor &&
                turnMode != PageTurnMode.Scroll && res.isNotEmpty()
            ) {
                cacheContent(url, body)
                putPages(url, res)
                preparedNeighbor = PreparedNeighbor(url, body, res)
                outcome = PrepareTurnOutcome.READY
            }
            return outcome
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // FAILED is returned in every case, but the error is only shown if nothing has moved
            // on in the meantime.
            if (loadVer == loadVersion && layoutVer == layoutVersion && currentChapterUrl == anchor) {
                loadError = e.toAppException().error
            }
            return PrepareTurnOutcome.FAILED
        } finally {
            // Only the owner resets the flag, so a call that was superseded cannot clear the busy
            // state of a newer one.
            if (prepareJob === job) {
                prepareJob = null
                preparingTurn = false
                emit()
            }
        }
    }

    /** 保存当前章节+进度+比例 */
    fun saveProgress() {
        // Nothing is saved before the first chapter text arrives; without a catalog chapterIndex
        // is saved as -1.
        val c = content ?: return
        val idx = chapters.indexOfFirst { it.url == currentChapterUrl }
        source.saveProgress(bookUrl, ReadProgress(
            chapterUrl = currentChapterUrl,
            chapterTitle = c.title,
            chapterIndex = idx,
            ratio = readRatio,
            updatedAt = System.currentTimeMillis(),
            bookTitle = bookTitle,
            chapterCount = chapters.size,
        ))
    }

    /**
     * The map is access-ordered, so keys.firstOrNull() is the least recently used entry and the
     * just-inserted one is removed last. The size > 1 guard keeps a single chapter over 1,000,000
     * characters rather than emptying the cache.
     */
    fun cacheContent(url: String, content: ChapterContent) {
        contentCache[url] = content
        // 超过 5 章，或多于 1 章且总字符超过 1MB 时，逐出最久未访问项
        while (contentCache.size > 5 ||
            (contentCache.size > 1 && contentCache.values.sumOf { c -> c.paragraphs.sumOf { it.length.toLong() } } > 1_000_000)
        ) {
            contentCache.remove(contentCache.keys.firstOrNull() ?: return)
        }
    }

}
