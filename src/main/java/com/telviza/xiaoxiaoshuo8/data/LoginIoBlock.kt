package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.model.ForumAccount
import com.telviza.xiaoxiaoshuo8.model.LoginChallenge
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

class LoginIoBlock(
    private val repository: ForumRepository,
    private val username: String,
    private val password: String,
    private val challenge: LoginChallenge?,
    private val seccode: String,
    private val questionId: String,
    private val answer: String,
) : suspend CoroutineScope.() -> ForumAccount {
    override suspend operator fun invoke(scope: CoroutineScope) = try {
        // Taken before the request and compared under sessionLock afterwards. If the session
        // changed meanwhile, the account is returned but not stored.
        val generation = repository.sessionVersion
        var account = repository.api.login(username, password, challenge, seccode, questionId, answer)
        if (account.isLoggedIn) {
            synchronized(repository.sessionLock) {
                if (repository.sessionGeneration.get() == generation) {
                    repository.setAccount(account)
                    // A failing onLogin hook never fails the login.
                    runCatching { repository.onLogin() }
                }
            }
        } else {
            try {
                // When the login reply is not logged in, the account is read again from the
                // server.
                val resolved = repository.api.account()
                synchronized(repository.sessionLock) {
                    if (repository.sessionGeneration.get() == generation) {
                        repository.setAccount(resolved)
                        if (resolved.isLoggedIn) runCatching { repository.onLogin() }
                    }
                    // The resolved account is returned even when the generation check kept it from
                    // being stored.
                    account = resolved
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // Keeps the login response when the account refresh fails
            }
        }
        account
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        throw error.toAppException()
    }
}
