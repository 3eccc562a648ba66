package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.ui.base.toAppException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

class DeleteAttachmentIoBlock(
    private val repository: ForumRepository,
    private val aid: String,
    private val hash: String,
    private val tid: String,
    private val pid: String,
) : suspend CoroutineScope.() -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        try {
            repository.api.deleteAttachment(
                aid = aid,
                hash = hash,
                tid = tid,
                pid = pid,
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // Any other failure reaches callers as the app's own exception type.
            throw error.toAppException()
        }
    }
}
