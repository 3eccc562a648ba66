package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.ui.base.toAppException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

class LocatePostPageIoBlock(
    private val repository: ForumRepository,
    private val tid: String,
    private val pid: String,
) : suspend CoroutineScope.() -> PostLocation? {
    /**
     * A null location is returned as is; only thrown errors are converted, and cancellation passes
     * through.
     */
    override suspend operator fun invoke(scope: CoroutineScope) = try {
        repository.api.locatePostPage(
            tid = tid,
            pid = pid,
        )
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        throw error.toAppException()
    }
}
