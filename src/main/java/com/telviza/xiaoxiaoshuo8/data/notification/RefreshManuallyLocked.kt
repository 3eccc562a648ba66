package com.telviza.xiaoxiaoshuo8.data.notification

import com.telviza.xiaoxiaoshuo8.data.ShelfUpdateResult
import kotlinx.coroutines.sync.withLock

/**
 * Holds the shared mutex so a manual scan never overlaps another run; notifies.
 */
suspend fun BookUpdateSync.refreshManuallyLocked(): ShelfUpdateResult = mutex.withLock {
    scan(notify = true)
}
