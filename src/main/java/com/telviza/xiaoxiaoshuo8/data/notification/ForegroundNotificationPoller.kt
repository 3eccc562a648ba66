/*
 * Runs a periodic sync loop in a caller-supplied scope: start launches pollForeground, which may
 * request one sync at once, then every ten seconds requests another only while shouldPoll returns
 * true; stop cancels it.
 */
package com.telviza.xiaoxiaoshuo8.data.notification

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class ForegroundNotificationPoller(
    val scope: CoroutineScope,
    val shouldPoll: () -> Boolean,
    val requestSync: () -> Unit,
) {
    var job: Job? = null

    fun start(syncImmediately: Boolean) {
        job = scope.launch {
            pollForeground(this@ForegroundNotificationPoller, syncImmediately)
        }
    }

    fun stop() {
        // Cancelling interrupts the pending delay, so the loop ends without another sync.
        job?.cancel()
        job = null
    }
}

internal suspend fun CoroutineScope.pollForeground(
    poller: ForegroundNotificationPoller,
    syncImmediately: Boolean,
) {
    // This first sync skips the shouldPoll check.
    if (syncImmediately) poller.requestSync()
    while (isActive) {
        // Poll every 10 seconds while the scope stays active.
        delay(10_000L)
        if (poller.shouldPoll()) poller.requestSync()
    }
}
