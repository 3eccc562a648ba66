/*
 * Suspends on viewModel.prepareTurn, then redraws pageView from the latest ui state whatever the
 * outcome and shows a toast at a chapter boundary. ready gets true only for READY. On cancellation
 * it gets false and the exception is rethrown, so the caller hears back on every path.
 */
package com.telviza.xiaoxiaoshuo8.ui.reader

import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.ui.base.toast

import java.util.concurrent.CancellationException

/**
 * 准备一次翻页并刷新翻页视图；[ready] 报告是否可以翻页，协程被取消时报告 false。
 */
internal suspend fun ReaderActivity.turnPage(
    forward: Boolean,
    ready: (ready: Boolean) -> Unit
) {
    try {
        val turnOutcome = viewModel.prepareTurn(forward)
        val state = viewModel.ui.value
        binding.pageView.setPages(state.page, state.prevPage, state.nextPage, state.footer)
        if (turnOutcome == PrepareTurnOutcome.BOUNDARY) {
            toast(if (forward) R.string.reader_last_chapter else R.string.reader_first_chapter)
        }
        ready(turnOutcome == PrepareTurnOutcome.READY)
    } catch (e: CancellationException) {
        ready(false)
        // Rethrown so that cancellation still reaches the coroutine.
        throw e
    }
}
