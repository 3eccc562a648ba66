package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.model.ForumAccount
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException
import java.util.concurrent.CancellationException

private class MyThreadsIoBlock(
    private val repository: ForumRepository,
    private val account: ForumAccount,
    private val page: Int,
) {
    suspend operator fun invoke() = try {
        repository.api.myThreads(page, account.uid)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        throw error.toAppException()
    }
}
