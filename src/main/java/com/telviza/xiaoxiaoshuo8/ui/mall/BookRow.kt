/*
 * Models the rows the book list adapter shows: section headers and books, each tagged with a scope
 * that keeps rows from different sections distinct when diffed.
 */
package com.telviza.xiaoxiaoshuo8.ui.mall

import com.telviza.xiaoxiaoshuo8.model.Book
import com.telviza.xiaoxiaoshuo8.model.BookSection

/**
 * Rendered source row plus its source scope.
 */
sealed interface BookRow {

    data class Header(
        val title: String,
        val scope: String,
    ) : BookRow

    data class Item(
        val book: Book,
        val style: BookSection.Style,
        val rank: Int,
        val scope: String,
    ) : BookRow
}
