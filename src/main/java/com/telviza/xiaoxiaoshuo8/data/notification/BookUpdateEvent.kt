/*
 * Carries one book's update, with its latest chapter, for a shelf-update notification.
 */
package com.telviza.xiaoxiaoshuo8.data.notification

data class BookUpdateEvent(
    val bookUrl: String,
    val title: String,
    val latestChapterTitle: String,
    val addedAt: Long,
    val chapterCount: Int,
    val lastChapterUrl: String,
)
