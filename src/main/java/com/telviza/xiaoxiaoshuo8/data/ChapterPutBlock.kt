package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.model.ChapterContent
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 把新拉取的正文放进临时缓存
suspend fun BookRepository.putPagedChapter(chapterUrl: String, fresh: ChapterContent) {
    withContext(Dispatchers.IO) {
        try {
            // Only the temporary layer is written, so chapter() still prefers any persisted copy
            // of this URL.
            temporaryCache.put(chapterUrl, fresh)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            throw e.toAppException()
        }
    }
}
