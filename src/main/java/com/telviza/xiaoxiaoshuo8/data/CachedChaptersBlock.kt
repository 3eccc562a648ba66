package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.ui.base.toAppException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 持久缓存与临时缓存中已有正文的章节合在一起返回
internal suspend fun BookRepository.cachedChapters(chapterUrls: ArrayList<String>): Set<String> =
    withContext(Dispatchers.IO) {
        try {
            val persisted = cache.cachedAmong(chapterUrls)
            // 只问尚未被持久缓存覆盖的章节
            val temporary = temporaryCache.cachedAmong(chapterUrls.filter { it !in persisted })
            // Set union. The filter above already keeps the two sets disjoint.
            persisted + temporary
        } catch (e: CancellationException) {
            // Rethrown as-is so cancellation still propagates.
            throw e
        } catch (e: Throwable) {
            throw e.toAppException()
        }
    }
