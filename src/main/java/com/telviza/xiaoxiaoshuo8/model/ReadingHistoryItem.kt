/*
 * Joins a book url with its saved progress, an optional Book and a percentage.
 */
package com.telviza.xiaoxiaoshuo8.model

data class ReadingHistoryItem(
    val bookUrl: String,
    val progress: ReadProgress,
    val book: Book?,
    val bookPercent: Int,
) {
    /**
     * Falls back in order, e.g. a blank book title and a blank progress title yield bookUrl.
     */
    val title: String
        get() = book?.title?.takeIf { it.isNotBlank() } ?: progress.bookTitle.ifBlank { bookUrl }
}
