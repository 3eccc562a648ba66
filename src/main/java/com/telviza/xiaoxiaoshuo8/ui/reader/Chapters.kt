/*
 * Book data the reader needs: a book's chapter list, one chapter's content with optional cache
 * use, marking a book read, prefetching a URL and saving reading progress.
 */
package com.telviza.xiaoxiaoshuo8.ui.reader

import com.telviza.xiaoxiaoshuo8.model.Chapter
import com.telviza.xiaoxiaoshuo8.model.ChapterContent
import com.telviza.xiaoxiaoshuo8.model.ReadProgress

/** 阅读器所需的书籍数据：目录、正文、已读标记、预取与进度。 */
interface Chapters {
    suspend fun chapters(bookUrl: String): List<Chapter>
    suspend fun chapter(chapterUrl: String, useCache: Boolean = true): ChapterContent
    fun markRead(bookUrl: String)
    fun prefetch(url: String?)
    fun saveProgress(bookUrl: String, p: ReadProgress)
}
