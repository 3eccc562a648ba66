package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.ui.base.toAppException

import java.util.concurrent.CancellationException

/**
 * Returns Unit; a normal return means success, and failures leave only as exceptions.
 */
internal suspend fun ForumRepository.unfavoriteThreadIo(favId: String, hash: String) {
    try {
        api.unfavoriteThread(favoriteId = favId, hash = hash)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        throw e.toAppException()
    }
}
