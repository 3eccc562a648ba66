package com.telviza.xiaoxiaoshuo8.ui.forum

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

// Polls until the scope's job is no longer active; a scope without a job keeps polling.
internal suspend fun ThreadViewModel.runPollingActive(scope: CoroutineScope) {
    while (scope.coroutineContext[Job]?.isActive != false) {
        // Waits one interval before the first poll; cancellation also ends the loop here.
        delay(pollIntervalMs)
        pollForUpdates()
    }
}
