package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.model.ChapterContent
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 跨两层缓存查正文：先查持久缓存，未命中再查临时缓存
internal suspend fun BookRepository.chapter(chapterUrl: String): ChapterContent? = withContext(Dispatchers.IO) {
    try {
        // The persisted copy wins when both layers hold the URL. Null means neither layer has it.
        cache.get(chapterUrl) ?: temporaryCache.get(chapterUrl)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        throw e.toAppException()
    }
}
