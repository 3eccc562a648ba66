package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.ui.base.toAppException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

class FetchEditablePostIoBlock(
    private val repository: ForumRepository,
    private val tid: String,
    private val pid: String,
) : suspend CoroutineScope.() -> EditablePostContent {
    /**
     * Cancellation is rethrown as is; any other failure is converted so callers see one error
     * type.
     */
    override suspend operator fun invoke(scope: CoroutineScope) = try {
        repository.api.fetchEditablePost(
            tid = tid,
            pid = pid,
        )
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        throw error.toAppException()
    }
}
