package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.ui.base.toAppException

import java.util.concurrent.CancellationException

internal suspend fun ForumRepository.threadListIo(
    fid: String,
    page: Int,
    filter: String,
    orderBy: String,
) = try {
    api.threadList(fid = fid, page = page, filter = filter, orderBy = orderBy)
} catch (e: CancellationException) {
    // This catch must stay ahead of Throwable, or cancellation would be converted and stop
    // propagating.
    throw e
} catch (e: Throwable) {
    throw e.toAppException()
}
