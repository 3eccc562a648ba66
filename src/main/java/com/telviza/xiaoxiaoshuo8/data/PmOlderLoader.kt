package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.data.local.PmHistorySnapshot
import com.telviza.xiaoxiaoshuo8.model.ForumAccount
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.concurrent.CancellationException

internal suspend fun ForumRepository.loadPmOlder(me: ForumAccount, generation: Long, toUid: String, beforePmid: String): PmHistorySnapshot = withContext(Dispatchers.IO) {
    try {
        // Up to three rounds: read the stored page before the anchor, else fetch the page holding
        // the anchor and look again.
        repeat(3) {
            requireCurrentSession(me.uid, generation)
            pmHistory.before(me.uid, toUid, beforePmid)?.let {
                // The session is checked again after the read, so a snapshot is returned only for
                // the current generation.
                requireCurrentSession(me.uid, generation)
                return@withContext it
            }
            val anchorPage = pmHistory.pageBefore(me.uid, toUid, beforePmid)
                ?: throw IOException("Private message history anchor is unavailable")
            fetchPmDetail(me.uid, generation, toUid, anchorPage)
        }
        requireCurrentSession(me.uid, generation)
        pmHistory.before(me.uid, toUid, beforePmid)?.let { return@withContext it }
        throw IOException("Private message history changed; retry from the same anchor")
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) { throw t.toAppException() }
}
