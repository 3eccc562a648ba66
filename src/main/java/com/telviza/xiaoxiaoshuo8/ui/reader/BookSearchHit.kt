package com.telviza.xiaoxiaoshuo8.ui.reader

/** Paragraph-level full-book search result. */
data class BookSearchHit(
    val paragraphIndex: Int,
    val charOffset: Int,
    val preview: String,
)
