package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.ui.base.toAppException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ForumRepository.addCommentIo(
    tid: String,
    pid: String,
    message: String,
    hash: String
) {
    withContext(Dispatchers.IO) {
        try {
            api.addComment(tid, pid, message, hash)
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            throw t.toAppException()
        }
    }
}
