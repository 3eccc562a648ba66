package com.telviza.xiaoxiaoshuo8.data

import coil.util.DrawableUtils
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BookRepository.clearExportsIo() = withContext(Dispatchers.IO) {
    try {
        DrawableUtils.clearCacheFiles(exportDir)
    } catch (error: CancellationException) {
        // Cancellation is rethrown unchanged so the coroutine still cancels; any other failure
        // becomes an app exception.
        throw error
    } catch (error: Throwable) {
        throw error.toAppException()
    }
}
