/*
 * Loads the given page of thread tid via repo.thread, passing 0 and null.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

internal suspend fun ThreadViewModel.loadLocatedQuote(page: Int) =
    repo.thread(tid, page, 0, null)
