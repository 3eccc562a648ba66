package com.telviza.xiaoxiaoshuo8.data.notification

import kotlinx.coroutines.sync.withLock

/**
 * Shares the mutex with the other runs; this path never posts notifications.
 */
suspend fun BookUpdateSync.runIfStaleLocked() {
    mutex.withLock {
        runAutomatic(notify = false)
    }
}
