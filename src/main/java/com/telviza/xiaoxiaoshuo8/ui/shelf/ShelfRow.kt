/*
 * Pairs a shelf book with its progress chapter title, which may be null.
 */
package com.telviza.xiaoxiaoshuo8.ui.shelf

import com.telviza.xiaoxiaoshuo8.model.ShelfBook

data class ShelfRow(
    val book: ShelfBook,
    val progressChapterTitle: String?,
)
