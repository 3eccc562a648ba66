package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.ui.base.toAppException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 目录缓存的大小统计（字节）
internal suspend fun BookRepository.catalogCacheSizeBytes(): Long = withContext(Dispatchers.IO) {
    try {
        catalogCache.sizeBytes()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // Any other failure reaches callers only after conversion by toAppException.
        throw e.toAppException()
    }
}
