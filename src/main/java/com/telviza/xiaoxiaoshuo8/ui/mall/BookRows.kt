/*
 * Flattens sections into rows: an optional header for a non-blank title, then the books ranked
 * from 1. Empty sections add nothing.
 */
package com.telviza.xiaoxiaoshuo8.ui.mall

import com.telviza.xiaoxiaoshuo8.model.BookListPage

fun BookListPage.toRows(scope: String): List<BookRow> = buildList {
    sections.forEach { section ->
        if (section.books.isNotEmpty()) {
            if (section.title.isNotBlank()) add(BookRow.Header(section.title, scope))
            section.books.forEachIndexed { index, book ->
                add(BookRow.Item(book, section.style, index + 1, scope))
            }
        }
    }
}
