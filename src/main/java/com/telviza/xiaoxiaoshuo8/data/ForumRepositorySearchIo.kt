package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.core.AppError
import com.telviza.xiaoxiaoshuo8.core.AppException
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException

import java.util.concurrent.CancellationException

/**
 * Failures other than cancellation leave as toAppException results, so callers see one error type.
 */
internal suspend fun ForumRepository.searchIo(keyword: String, hash: String, fid: String) = try {
    try {
        // A successful search clears any recorded cooldown; the clear runs only when the call
        // returns without throwing.
        api.search(keyword, hash, fid).also { searchCooldown.clear() }
    } catch (e: AppException) {
        // Record a search cooldown reported by the server before rethrowing.
        (e.error as? AppError.SearchCooldown)?.let(searchCooldown::record)
        throw e
    }
} catch (e: CancellationException) {
    throw e
} catch (e: Throwable) {
    throw e.toAppException()
}
