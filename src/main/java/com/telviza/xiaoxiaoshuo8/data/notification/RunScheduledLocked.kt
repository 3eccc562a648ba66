package com.telviza.xiaoxiaoshuo8.data.notification

import kotlinx.coroutines.sync.withLock

/**
 * Serialized by the same mutex; returns whatever runAutomatic reports, with notifications on.
 */
suspend fun BookUpdateSync.runScheduledLocked(): Boolean = mutex.withLock {
    runAutomatic(notify = true)
}
