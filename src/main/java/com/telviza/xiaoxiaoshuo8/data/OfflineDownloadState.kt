/*
 * Models each stage an offline download can report: byte transfer, chapter processing, then
 * completion with a chapter count, cancellation, or failure with a message.
 */
package com.telviza.xiaoxiaoshuo8.data

sealed interface OfflineDownloadState {
    data object Idle : OfflineDownloadState
    data class Running(val readBytes: Long, val totalBytes: Long) : OfflineDownloadState
    data class Processing(val done: Int, val total: Int) : OfflineDownloadState
    data class Complete(val chapters: Int) : OfflineDownloadState
    data object Cancelled : OfflineDownloadState
    data class Failed(val error: String) : OfflineDownloadState
}
