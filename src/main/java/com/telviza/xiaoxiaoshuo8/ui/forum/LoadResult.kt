/*
 * Same repository call as loadLocatedQuote: one page of thread tid.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

internal suspend fun ThreadViewModel.loadResult(page: Int) =
    repo.thread(tid, page, 0, null)
