package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.data.discuz.PcPostDetails
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ForumRepository.completePostsIo(
    tid: String,
    page: Int,
    orderType: Int,
    authorId: String
): PcPostDetails =
    withContext(Dispatchers.IO) {
        try {
            // The generation is read before the request, so cacheProfiles gets the session
            // generation the request started under, not the one current when it finished.
            val generation = sessionGeneration.get()
            val result = api.completePosts(tid, page, authorId, orderType)
            cacheProfiles(result.profiles, generation)
            result
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            throw t.toAppException()
        }
    }
