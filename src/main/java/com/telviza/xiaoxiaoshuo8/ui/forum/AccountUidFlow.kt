/*
 * Exposes the account StateFlow as a uid flow; each collect call subscribes to the source through
 * a fresh AccountUidCollector.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import com.telviza.xiaoxiaoshuo8.model.ForumAccount

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow

/** 账号流映射为已登录账号的 uid,未登录时为 null。 */
internal class AccountUidFlow(
    private val source: StateFlow<ForumAccount>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Suspends as long as the caller collects, because a StateFlow never completes.
        source.collect(AccountUidCollector(collector))
    }
}
