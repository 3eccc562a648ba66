package com.telviza.xiaoxiaoshuo8.ui.forum

import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.data.discuz.PcPostDetails
import com.telviza.xiaoxiaoshuo8.model.ForumPost
import com.telviza.xiaoxiaoshuo8.ui.base.Paged
import com.telviza.xiaoxiaoshuo8.ui.base.UiState
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One load attempt of a thread page: a plain page, a floor, a post or a quoted post.
 *
 * The page is shown as soon as it arrives; post details are waited for at most
 * [ThreadViewModel.detailGraceMs] and merged in later if they come after the page.
 *
 * Every error path rethrows [CancellationException] before any state is touched; a result or
 * failure whose [requestId] is no longer the current generation is dropped.
 */
@Suppress("LongParameterList")
internal suspend fun ThreadViewModel.loadThread(
    floor: Int?,
    locatePid: String?,
    quote: QuoteLocator.Target?,
    page: Int,
    requestedReverse: Boolean,
    requestId: Long,
    current: Paged<ForumPost>?,
    preservePosition: Boolean,
) {
    try {
        coroutineScope {
            // The pending comment pid is taken once per attempt, so a later load never scrolls to
            // it again.
            val commentScroll = pendingCommentPid
            pendingCommentPid = null
            // Stays false on empty or failed attempts; it is only set from preservePosition once a
            // page is shown.
            scrollPreservePosition = false
            // Details are fetched alongside the page only for a plain page load;
            // floor/pid/quote loads skip it.
            val floorLoad = floor == null && locatePid == null && quote == null
            val optimizedDetails: Deferred<PcPostDetails?>? =
                if (floorLoad) async { loadDetailsAsync(page, requestedReverse) } else null
            val seeded = quote?.let { QuoteLocator.locate(it) { loadLocatedQuote(it) } }
            val p =
                when {
                    quote != null -> seeded?.first
                    floor == null ->
                        if (locatePid != null) {
                            val hit = repo.locatePostPage(tid, locatePid)
                            // An unlocated pid falls back to page 1.
                            repo.thread(tid, hit ?: 1, orderType = 0, authorId = authorFilter)
                        } else {
                            repo.thread(tid, page, orderType = if (requestedReverse) 1 else 0, authorId = authorFilter)
                        }
                    else -> FloorLocator.locate(floor) { loadResult(it) }
                }
            // A newer load superseded this attempt while the request was in flight: drop the result.
            if (requestId != requestGeneration) return@coroutineScope
            if (p == null) {
                optimizedDetails?.cancel()
                _state.value = current?.let { UiState.Content(it, false) } ?: UiState.Empty()
                _events.emit(ThreadEvent.Message(R.string.forum_floor_not_found))
                return@coroutineScope
            }
            if (p.posts.isEmpty()) {
                optimizedDetails?.cancel()
                _state.value = current?.let { UiState.Content(it, false) } ?: UiState.Empty()
                // A first load that finds an empty page shows Empty without a message.
                if (current != null) _events.emit(ThreadEvent.Message(R.string.forum_page_empty))
                return@coroutineScope
            }

            // Locating a floor, post or quote always shows document order.
            reverse = if (floor == null && locatePid == null && quote == null) requestedReverse else false
            // Only forward, unfiltered reading on the last page (e.g. page 5 of 5) follows the
            // live tail.
            liveTail = !reverse && authorFilter == null && p.page >= p.totalPages
            _subject.value = p.subject

            // Wait for details only up to the grace period before showing the page.
            val supplement = optimizedDetails ?: async { loadEnrichment(p) }
            val details = withTimeoutOrNull(detailGraceMs) { supplement.awaitDetails() }
            val posts = if (details != null) mergeDetails(p.posts, details) else p.posts

            // Scroll to the located quote or floor, else the located post, else a pending comment.
            val resolved =
                when {
                    seeded != null -> seeded.second
                    // Floors whose text is not a number never match; resolved then falls back to
                    // the pending comment.
                    floor != null -> p.posts.firstOrNull { it.floor.trim().toIntOrNull() == floor }?.pid
                    else -> locatePid
                }
            scrollPid = resolved ?: commentScroll
            scrollIsComment = resolved == null && commentScroll != null
            scrollPreservePosition = preservePosition
            scrollRevision++
            val newState = Paged(posts, p.page, maxOf(p.totalPages, 1))
            _state.value = UiState.Content(newState)
            // No timeout applies here: the page is already shown, so this only delays the late
            // merge. A null result within the grace period returns null again at once.
            val finalDetails = details ?: supplement.awaitDetails()
            // Checked again because waiting for late details can outlast a newer load.
            if (requestId != requestGeneration) return@coroutineScope
            // Details that arrived after the page was shown are merged in now.
            if (details == null && finalDetails != null) {
                _state.value = UiState.Content(newState.copy(mergeDetails(p.posts, finalDetails)))
            }
            // Report bodies that the details could not fill.
            val dynamicBodyRenderable =
                finalDetails != null && p.posts.all { finalDetails.bodies.containsKey(it.pid) }
            if (!dynamicBodyRenderable) _events.emit(ThreadEvent.Message(R.string.forum_body_incomplete))
        }
    } catch (e: CancellationException) {
        // Rethrown so the Throwable handler never turns cancellation into an error state.
        throw e
    } catch (e: Throwable) {
        if (requestId != requestGeneration) return
        val error = e.toAppException().error
        // Failure is page-scoped: a loaded page keeps its rows and reports the failure as an
        // event instead of replacing the reading surface.
        if (current != null) {
            _state.value = UiState.Content(current)
            _events.emit(ThreadEvent.Failed(error))
        } else {
            _state.value = UiState.Error(error)
        }
    }
}
