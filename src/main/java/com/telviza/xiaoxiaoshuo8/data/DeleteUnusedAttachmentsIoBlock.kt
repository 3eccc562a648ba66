package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.ui.base.toAppException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

class DeleteUnusedAttachmentsIoBlock(
    private val aids: List<String>,
    private val repository: ForumRepository,
    private val hash: String,
    private val onFailure: (String, Throwable) -> Unit,
) : suspend CoroutineScope.() -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) = try {
        // Each aid is deleted on its own; a failure goes to onFailure and the loop continues with
        // the next aid.
        for (aid in aids) {
            try {
                repository.api.deleteAttachment(
                    aid = aid,
                    hash = hash,
                    tid = "",
                    pid = "",
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                onFailure(aid, error)
            }
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        // Only errors from outside the per-aid handler reach here, such as one thrown by onFailure
        // itself.
        throw error.toAppException()
    }
}
