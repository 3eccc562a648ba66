/*
 * Reloads the thread's favorite state whenever the signed-in uid changes.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

// ── 论坛：会话维护 ──

/**
 * 账号 uid 变化(登录/切换/登出)时重拉收藏状态。
 */
internal class AccountWatcher(private val model: ThreadViewModel) {
    suspend fun run() {
        // Repeated uids are skipped, and collectLatest cancels an unfinished reload as soon as a
        // new uid arrives.
        AccountUidFlow(model.repo.account).distinctUntilChanged().collectLatest { uid ->
            FavoriteAccountCollector(model).collect(uid)
        }
    }
}
