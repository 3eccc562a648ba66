package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.ui.base.toAppException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 临时正文缓存当前持有的条目数
internal suspend fun BookRepository.cachedChapterCount(): Int = withContext(Dispatchers.IO) {
    try {
        // Counted under temporaryCache.lock so concurrent writers cannot change entries while the
        // size is read.
        synchronized(temporaryCache.lock) { temporaryCache.entries().size }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        throw e.toAppException()
    }
}
