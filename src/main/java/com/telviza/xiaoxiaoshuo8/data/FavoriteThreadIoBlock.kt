package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.ui.base.toAppException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

class FavoriteThreadIoBlock(
    private val repository: ForumRepository,
    private val tid: String,
    private val hash: String,
) : suspend CoroutineScope.() -> Unit {
    /**
     * Success only means favoriteThread did not throw. Cancellation passes through, and other
     * errors become app exceptions.
     */
    override suspend operator fun invoke(scope: CoroutineScope) {
        try {
            repository.api.favoriteThread(
                tid = tid,
                hash = hash,
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            throw error.toAppException()
        }
    }
}
