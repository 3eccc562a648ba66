package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.ui.base.toAppException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 只统计 catalogCache 自身已持有的条目数
internal suspend fun BookRepository.catalogCacheCount(): Int = withContext(Dispatchers.IO) {
    try {
        // Counted while holding catalogCache.cache, the monitor this count uses for entries().
        synchronized(catalogCache.cache) { catalogCache.entries().size }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        throw e.toAppException()
    }
}
