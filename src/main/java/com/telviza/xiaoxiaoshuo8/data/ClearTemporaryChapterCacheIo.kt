package com.telviza.xiaoxiaoshuo8.data

import coil.util.DrawableUtils
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BookRepository.clearTemporaryChapterCacheIo() = withContext(Dispatchers.IO) {
    try {
        // Holding temporaryCache.lock while deleting serializes this with any other code that
        // synchronizes on the same lock.
        synchronized(temporaryCache.lock) {
            DrawableUtils.clearCacheFiles(temporaryCache.dir)
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        throw error.toAppException()
    }
}
