package com.telviza.xiaoxiaoshuo8.ui.reader

/**
 * One page of a chapter: its text lines and its position among totalInChapter pages.
 */
data class ReaderPage(
    val lines: List<String>,
    val chapterUrl: String,
    val chapterTitle: String,
    val indexInChapter: Int,
    val totalInChapter: Int,
    val footer: String,
)
