package com.telviza.xiaoxiaoshuo8.ui.reader

/**
 * Row type for rendering a chapter: the chapter title or one body paragraph.
 */
sealed interface ParagraphRow {
    val text: String

    /**
     * Equality includes revision, so matching text alone doesn't make rows equal.
     */
    data class Title(
        override val text: String,
        val revision: Long,
    ) : ParagraphRow

    data class Body(
        override val text: String,
        val revision: Long,
        val index: Int,
    ) : ParagraphRow
}
