/*
 * Immutable record of one whole-book download job, holding its chapter URLs, progress counters,
 * byte size, state and last error.
 */
package com.telviza.xiaoxiaoshuo8.data.local

/**
 * 整本离线下载队列的基础模型。
 */
data class OfflineBook(
    val bookUrl: String,
    val title: String,
    val chapterUrls: List<String>,
    val downloaded: Int = 0,
    val total: Int = chapterUrls.size,
    val bytes: Long = 0L,
    val state: State,
    val error: String = "",
    val updatedAt: Long = System.currentTimeMillis(),
) {
    enum class State { QUEUED, RUNNING, COMPLETE, FAILED, CANCELLED }
    /**
     * A COMPLETE state alone is not enough: zero chapters or a short download count still reads as
     * incomplete.
     */
    val complete: Boolean get() = state == State.COMPLETE && total > 0 && downloaded == total
}
