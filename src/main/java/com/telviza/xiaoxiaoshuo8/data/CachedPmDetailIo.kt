package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.data.local.PmHistorySnapshot
import com.telviza.xiaoxiaoshuo8.model.ForumAccount
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ForumRepository.cachedPmDetailIo(
    me: ForumAccount,
    version: Long,
    touid: String
): PmHistorySnapshot? =
    withContext(Dispatchers.IO) {
        try {
            // The session is checked before the cache is read.
            requireCurrentSession(me.uid, version)
            val cache = pmHistory
            val uid = me.uid
            val snapshot = cache.latest(uid, touid)
            // withCurrentSession yields null when the session no longer matches, and that is
            // turned into a cancellation. The conversation is marked read only when a cached
            // snapshot exists.
            val current = withCurrentSession(uid, version) {
                if (snapshot != null) {
                    markPmConversationRead(touid)
                }
                true
            }
            current ?: throw CancellationException("Forum session changed")
            // The result is null when nothing is cached for this pair.
            snapshot
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            throw t.toAppException()
        }
    }
