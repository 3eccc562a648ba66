package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.ui.base.toAppException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal suspend fun ForumRepository.replyQuoteIo(tid: String, pid: String): ReplyQuote = withContext(Dispatchers.IO) {
    try {
        api.replyQuote(tid, pid)
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        throw t.toAppException()
    }
}
