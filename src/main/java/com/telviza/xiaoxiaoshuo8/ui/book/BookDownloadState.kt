/*
 * Closed set of states for a book download: idle, checking, byte progress, counts of missing or
 * cached chapters, processing progress, failure with a reason, or cancellation.
 */
package com.telviza.xiaoxiaoshuo8.ui.book

sealed interface BookDownloadState {
    data object Idle : BookDownloadState
    data object Checking : BookDownloadState
    data class Running(val readBytes: Long, val totalBytes: Long) : BookDownloadState
    data class Incomplete(val missing: Int) : BookDownloadState
    data class Exportable(val cachedChapters: Int) : BookDownloadState
    data class Processing(val done: Int, val total: Int) : BookDownloadState
    data class Failed(val reason: String) : BookDownloadState
    data object Cancelled : BookDownloadState
}
