package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.ui.base.toAppException

import java.util.concurrent.CancellationException

internal suspend fun ForumRepository.threadIo(
    tid: String,
    page: Int,
    orderType: Int,
    authorId: String,
) = try {
    api.thread(
        tid = tid,
        page = page,
        loggedIn = isLoggedIn(),
        orderType = orderType,
        authorId = authorId,
    )
} catch (e: CancellationException) {
    throw e
} catch (e: Throwable) {
    throw e.toAppException()
}
