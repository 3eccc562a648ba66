package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.model.ForumUserProfile
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class UserProfileFetch(
    private val repository: ForumRepository,
    private val uid: String,
) {
    suspend operator fun invoke(): ForumUserProfile? = withContext(Dispatchers.IO) {
        runCatching {
            repository.api.userProfile(uid, true)
        }.getOrElse { throwable ->
            when (throwable) {
                is CancellationException -> throw throwable
                is Exception -> null
                else -> throw throwable.toAppException()
            }
        }
    }
}
