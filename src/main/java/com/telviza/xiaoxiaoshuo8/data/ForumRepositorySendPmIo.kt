package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.ui.base.toAppException

import java.util.concurrent.CancellationException

/**
 * Returns Unit, so success is just returning without an exception; failures leave through
 * toAppException.
 */
internal suspend fun ForumRepository.sendPmIo(touid: String, message: String, hash: String) {
    try {
        api.sendPm(
            touid = touid,
            message = message,
            hash = hash,
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        throw e.toAppException()
    }
}
