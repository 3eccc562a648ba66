/*
 * Wraps four reader callbacks in one function object, chosen by classId: 0 reacts to settings, 1
 * renders a ReaderUi state, 2 turns a page in a Boolean direction and returns whether it moved,
 * and any other id searches the current chapter for a String query. In scroll mode the rendering
 * goes through ParagraphAdapter. Its submitted fields hold the last list, revision counts the
 * submissions, and CommitAction hands the captured ratio to onParagraphsCommitted. Page mode
 * passes the pages straight to pageView.
 */
package com.telviza.xiaoxiaoshuo8.ui.reader

import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.data.local.PageTurnMode
import com.telviza.xiaoxiaoshuo8.data.local.ReaderSettings
import com.telviza.xiaoxiaoshuo8.ui.base.toast
import com.telviza.xiaoxiaoshuo8.ui.base.toText
import com.telviza.xiaoxiaoshuo8.ui.base.visible
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** 段落列表提交完成后的回调（滚动模式） */
private class CommitAction(
    private val ui: ReaderUi,
    private val activity: ReaderActivity,
    private val ratio: Float
) : () -> Unit {
    /**
     * The ratio was fixed when this action was built, so it is the one read when the state
     * arrived, not the one current at commit time.
     */
    override fun invoke() {
        activity.onParagraphsCommitted(ui, ratio)
    }
}

/** submitList 完成后报告已提交的版本 */
private class SubmitCallback(
    private val adapter: ParagraphAdapter,
    private val submittedRevision: Long,
    private val classId: Int
) : Runnable {
    override fun run() {
        // Reports the revision this particular list was built with, so each submission reports its
        // own number.
        adapter.onSubmitDone(submittedRevision)
    }
}

/**
 * classId picks the branch in invoke, and each branch casts p1 to its own type, so an argument of
 * the wrong type throws ClassCastException.
 */
class ReaderActivityCallback(
    private val activity: ReaderActivity,
    private val classId: Int
) : (Any?) -> Any? {

    override fun invoke(p1: Any?): Any? {
        when (classId) {
            0 -> {
                val style = p1 as ReaderSettings

                activity.applySettings()
                return Unit
            }
            1 -> {
                val state = p1 as ReaderUi
                activity.binding.progress.visible(state.loading)
                activity.binding.errorText.visible(state.error != null)
                // The text is replaced only when an error exists, and with no error the old text
                // is left in place.
                state.error?.let { error ->
                    activity.binding.errorText.text =
                        activity.getString(R.string.reader_error_retryable, error.toText(activity))
                }
                // The mode is read from viewModel.settings, not from the state.
                val scrollMode = activity.viewModel.settings.value.pageTurnMode == PageTurnMode.Scroll
                val title = state.chapterTitle
                if (scrollMode) {
                    val ratio = activity.viewModel.ratio
                    val adapter = activity.paragraphAdapter
                    // Built once for each state and used by both branches, it carries the ratio as
                    // it is at this moment.
                    val commit = CommitAction(state, activity, ratio)
                    when {
                        // 章节、标题与段落都未变：不重新提交
                        adapter.submittedChapterUrl == state.chapterUrl &&
                            adapter.submittedTitle == title &&
                            adapter.submittedParagraphs == state.paragraphs -> {
                            // 已无未完成的提交时当场执行，否则等当前提交完成
                            if (adapter.committedRevision == adapter.revision) {
                                commit()
                            } else {
                                adapter.onCommitted = commit
                            }
                        }
                        // 内容有变：挂上回调后以新版本号提交新列表
                        else -> {
                            adapter.onCommitted = commit
                            adapter.submittedChapterUrl = state.chapterUrl
                            adapter.submittedTitle = title
                            // toList keeps a snapshot of the paragraphs, so the next state is
                            // compared against the list as it was submitted.
                            adapter.submittedParagraphs = state.paragraphs.toList()
                            // The revision is raised before the rows are built, so every row and
                            // the submit callback share it: revision 4 becomes 5 for the title,
                            // the bodies and SubmitCallback.
                            val revision = ++adapter.revision
                            val rows = buildList {
                                // A blank title adds no title row. Body indexes always start at 0,
                                // while row positions shift by one when a title is present.
                                if (title.isNotBlank()) add(ParagraphRow.Title(title, revision = revision))
                                state.paragraphs.forEachIndexed { index, text ->
                                    add(ParagraphRow.Body(text, revision = revision, index = index))
                                }
                            }
                            adapter.submitList(rows, SubmitCallback(adapter, revision, 1))
                        }
                    }
                } else {
                    activity.binding.pageView.setPages(
                        state.page,
                        state.prevPage,
                        state.nextPage,
                        state.footer
                    )
                }
                // A bookTitle "A" with a blank chapter title gives "A"; when both are present the
                // result is "A · B".
                activity.binding.bookTitle.text =
                    listOf(activity.bookTitle, title).filter { it.isNotBlank() }.joinToString(" · ")
                return Unit
            }
            2 -> {
                val forward = p1 as Boolean
                // 加载、分页、准备翻页进行中，或出错、无页面时不翻页
                val viewModel = activity.viewModel
                val outcome = if (
                    viewModel.loadingChapter || viewModel.loadingLayout || viewModel.preparingTurn ||
                    viewModel.error != null || viewModel.pages.isEmpty()
                ) {
                    TurnOutcome.BUSY
                } else {
                    val target = viewModel.pageIndex + if (forward) 1 else -1
                    if (target in viewModel.pages.indices) {
                        viewModel.pageIndex = target
                        // The ratio is the page index over the last index: index 2 of 5 pages
                        // gives 0.5, and a single page gives 0 so there is no division by zero.
                        viewModel.ratio = if (viewModel.pages.size > 1) target.toFloat() / viewModel.pages.lastIndex else 0f
                        viewModel.emit()
                        viewModel.saveProgress()
                        TurnOutcome.MOVED
                    } else {
                        // 越过本章首尾：尝试切换到相邻章节
                        val neighborUrl = if (forward) viewModel.content?.nextUrl else viewModel.content?.prevUrl
                        if (neighborUrl == null) {
                            TurnOutcome.BOUNDARY
                        } else {
                            // 只认领与目标章节 URL 相同的预分页结果，否则退回缓存
                            val prepared = viewModel.preparedNeighbor
                            // A prepared neighbor for some other URL is ignored, and the page and
                            // content caches are used instead.
                            val freshLand = prepared?.takeIf { it.url == neighborUrl }
                            val cachedPages = freshLand?.pages ?: viewModel.pageCache[neighborUrl]
                            val cachedContent = freshLand?.content ?: viewModel.contentCache[neighborUrl]
                            // Missing pages or content count as BUSY, not BOUNDARY, so no toast is
                            // shown and the method returns false.
                            if (cachedPages.isNullOrEmpty() || cachedContent == null) {
                                TurnOutcome.BUSY
                            } else {
                                // The first save happens before currentUrl changes and the second
                                // after emit, so each save sees a different chapter.
                                viewModel.saveProgress()
                                viewModel.currentUrl = neighborUrl
                                viewModel.content = cachedContent
                                viewModel.preparedNeighbor = null
                                viewModel.pages = cachedPages
                                // Going backward lands on the last page of the previous chapter
                                // with ratio 1; going forward lands on page 0 with ratio 0.
                                viewModel.pageIndex = if (forward) 0 else cachedPages.lastIndex
                                viewModel.ratio = if (forward) 0f else 1f
                                viewModel.source.markRead(viewModel.bookUrl)
                                viewModel.emit()
                                viewModel.saveProgress()
                                // Reads the new content's nextUrl, so the prefetch reaches one
                                // chapter past the one just entered.
                                viewModel.source.prefetch(viewModel.content?.nextUrl)
                                viewModel.prepaginateNeighbors()
                                TurnOutcome.MOVED
                            }
                        }
                    }
                }
                // Only BOUNDARY shows a toast. BUSY returns false silently, and MOVED alone
                // returns true.
                when (outcome) {
                    TurnOutcome.BUSY -> Unit
                    TurnOutcome.BOUNDARY ->
                        activity.toast(if (forward) R.string.reader_last_chapter else R.string.reader_first_chapter)
                    TurnOutcome.MOVED -> Unit
                }
                return outcome == TurnOutcome.MOVED
            }
            else -> {
                val query = p1 as String
                // The URL is captured before the dialog opens, so a hit picked later still names
                // the chapter that was searched.
                val url = activity.viewModel.currentUrl
                val hits = activity.viewModel.content?.let { content ->
                    val needle = query.trim()
                    // A blank query gives no hits. Otherwise each paragraph adds at most one hit,
                    // at its first case-insensitive match.
                    if (needle.isEmpty()) emptyList() else content.paragraphs.mapIndexedNotNull { index, paragraph ->
                        val start = paragraph.indexOf(needle, ignoreCase = true)
                        if (start < 0) null else {
                            // 预览取命中处前 20、后 30 个字符
                            val previewStart = (start - 20).coerceAtLeast(0)
                            // A 100-character paragraph with a 4-character match at 50 gives the
                            // preview 30 to 84; near the edges the window is clipped to 0 and to
                            // the length.
                            val previewEnd = (start + needle.length + 30).coerceAtMost(paragraph.length)
                            BookSearchHit(index, start, paragraph.substring(previewStart, previewEnd))
                        }
                    }.take(100)
                } ?: emptyList()
                if (hits.isNotEmpty()) {
                    MaterialAlertDialogBuilder(activity)
                        .setTitle(R.string.reader_search_results)
                        .setItems(hits.map { it.preview }.toTypedArray()) { _, i ->
                            activity.onSearchHitReached(url, hits[i])
                        }
                        .show()
                    // true means a result dialog was shown; false means no content or no match.
                    return true
                }
                return false
            }
        }
    }
}
