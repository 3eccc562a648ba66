package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.data.jieqi.JieqiApi
import com.telviza.xiaoxiaoshuo8.model.BookDetail
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun BookRepository.fetchDetailScope(page: JieqiApi.DetailPage, bookUrl: String): BookDetail = coroutineScope {
    // Both lookups run concurrently, and a failure in either cancels the other through
    // coroutineScope.
    val latestTimeDeferred = async(Dispatchers.IO) { api.metadataOrEmpty(bookUrl, "lastupdate") }
    val remoteCoverDeferred = async(Dispatchers.IO) { api.metadataOrEmpty(bookUrl, "img") }
    val detail = page.detail
    val latestTime = latestTimeDeferred.await()
    val remoteCover = remoteCoverDeferred.await()
    // A blank update time or a cover that is not an http(s) URL falls back to the page's own
    // value.
    detail.copy(
        book = detail.book.copy(
            latestTime = latestTime.ifBlank { detail.book.latestTime },
            cover = remoteCover.takeIf { it.startsWith("http://") || it.startsWith("https://") }
                ?: detail.book.cover
        )
    )
}
