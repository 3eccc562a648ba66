package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.model.ChapterContent
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun BookRepository.fetchChapter(chapterUrl: String): ChapterContent = withContext(Dispatchers.IO) {
    try {
        // Always calls api.chapter and bypasses both caches. Storing the result is left to the
        // caller.
        api.chapter(chapterUrl)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        throw e.toAppException()
    }
}
