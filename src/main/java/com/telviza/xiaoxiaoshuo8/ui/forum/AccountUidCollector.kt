/*
 * Maps each account to its uid while logged in, or to null when logged out, and passes it
 * downstream.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import com.telviza.xiaoxiaoshuo8.model.ForumAccount

import kotlinx.coroutines.flow.FlowCollector

internal class AccountUidCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<ForumAccount> {
    override suspend fun emit(value: ForumAccount) {
        collector.emit(if (value.isLoggedIn) value.uid else null)
    }
}
