package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.model.ForumAccount
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal suspend fun ForumRepository.refreshAccountIo(): ForumAccount = withContext(Dispatchers.IO) {
    try {
        // The generation is captured before the request, so the account is stored only if the
        // session did not change meanwhile.
        val generation = sessionVersion
        try {
            api.account().also { account -> synchronized(sessionLock) { if (sessionGeneration.get() == generation) setAccount(account) } }
        } finally {
            // Marks the account ready even when the request fails.
            _accountReady.value = true
        }
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        throw t.toAppException()
    }
}
