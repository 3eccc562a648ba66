package com.telviza.xiaoxiaoshuo8.ui.reader

/**
 * One page of a chapter: its text lines and its position among total pages.
 */
data class ReaderPage(
    val lines: List<ReaderLine>,
    val chapterUrl: String,
    val chapterTitle: String,
    val index: Int,
    val total: Int,
    val footer: String,
)
