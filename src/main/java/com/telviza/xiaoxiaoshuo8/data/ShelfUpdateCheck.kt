package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.ui.base.toAppException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

suspend fun checkBookUpdates(
    urls: List<String>,
    check: suspend (String) -> Boolean,
): ShelfUpdateResult = coroutineScope {
    // At most four checks run at the same time.
    val gate = Semaphore(4)
    val results = urls.map { url ->
        async {
            gate.withPermit {
                try {
                    Result.success(check(url))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Result.failure(e)
                }
            }
        }
    }.awaitAll()

    // Failed checks count as not updated.
    val updatedCount = results.count { result ->
        result.getOrDefault(false)
    }
    // checkedCount plus failedCount equals urls.size; empty urls gives all zeros.
    val checkedCount = results.count { result ->
        result.isSuccess
    }
    val failedCount = results.count { result ->
        result.isFailure
    }
    // First failure in url order, not completion order.
    val firstError = results
        .asSequence()
        .mapNotNull { result ->
            result.exceptionOrNull()?.toAppException()?.error
        }
        .firstOrNull()

    ShelfUpdateResult(
        updatedCount = updatedCount,
        checkedCount = checkedCount,
        failedCount = failedCount,
        firstError = firstError,
    )
}
