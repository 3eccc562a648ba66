package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.data.discuz.PostForm
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException

import java.util.concurrent.CancellationException

/**
 * Returns whatever api.submit returns; every failure except cancellation is rethrown through
 * toAppException.
 */
internal suspend fun ForumRepository.submitPostIo(form: PostForm, hash: String) = try {
    api.submit(form = form, hash = hash)
} catch (e: CancellationException) {
    throw e
} catch (e: Throwable) {
    throw e.toAppException()
}
