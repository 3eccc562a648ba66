/*
 * Holds a shelved Book with its timestamps, known chapter count and url, and update flags.
 */
package com.telviza.xiaoxiaoshuo8.model

data class ShelfBook(
    val book: Book,
    val addedAt: Long,
    val lastReadAt: Long,
    val knownChapterCount: Int,
    val knownLastChapterUrl: String,
    val hasUpdate: Boolean,
    val pendingNotification: Boolean,
)
