package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.ui.base.toAppException

import java.util.concurrent.CancellationException

internal suspend fun ForumRepository.seccodeImageIo(url: String) = try {
    api.seccodeImageBytes(url)
} catch (e: CancellationException) {
    // Rethrown as is, so cancelling the coroutine is not reported as an error.
    throw e
} catch (e: Throwable) {
    throw e.toAppException()
}
