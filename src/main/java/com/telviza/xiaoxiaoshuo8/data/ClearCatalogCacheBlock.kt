package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.ui.base.toAppException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 清空目录缓存，连同详情缓存一起清掉
internal suspend fun BookRepository.clearCatalogCache() {
    withContext(Dispatchers.IO) {
        try {
            catalogCache.clear()
            // Locks detailCache itself, the same monitor checkShelfUpdates holds while writing it.
            synchronized(detailCache) { detailCache.clear() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            throw e.toAppException()
        }
    }
}
