package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.ui.base.toAppException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

class ForumIndexIoBlock(
    private val repository: ForumRepository,
) : suspend CoroutineScope.() -> List<ForumGroup> {
    /**
     * Cancellation is rethrown unchanged; other failures become app exceptions.
     */
    override suspend operator fun invoke(scope: CoroutineScope) = try {
        repository.api.forumIndex()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        throw error.toAppException()
    }
}
