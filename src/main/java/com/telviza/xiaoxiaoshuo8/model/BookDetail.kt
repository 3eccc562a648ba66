/*
 * Pairs a book with its full catalog and its latest chapters.
 */
package com.telviza.xiaoxiaoshuo8.model

/** 一本书的详情：元信息 + 完整目录 + 最新章节。 */
data class BookDetail(
    val book: Book,
    val chapters: List<Chapter>,
    val latestChapters: List<Chapter>,
) {
    /**
     * Empty when there are no chapters.
     */
    val lastChapterUrl: String get() = chapters.lastOrNull()?.url.orEmpty()
}
