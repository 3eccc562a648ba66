package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.model.LoginChallenge
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

class LoginChallengeIoBlock(
    private val repository: ForumRepository,
) : suspend CoroutineScope.() -> LoginChallenge {
    /**
     * Cancellation is rethrown unchanged; other failures become app exceptions.
     */
    override suspend operator fun invoke(scope: CoroutineScope) = try {
        repository.api.loginChallenge()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        throw error.toAppException()
    }
}
