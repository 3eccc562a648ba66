package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.model.ForumAccount
import java.util.concurrent.CancellationException

private class AccountRefresh(
    private val repository: ForumRepository,
) {
    suspend operator fun invoke(): ForumAccount? = try {
        repository.refreshAccount()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        null
    }
}
