package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.data.local.ChapterCache
import com.telviza.xiaoxiaoshuo8.data.local.ShelfStore
import com.telviza.xiaoxiaoshuo8.model.BookDetail
import com.telviza.xiaoxiaoshuo8.model.ChapterContent
import com.telviza.xiaoxiaoshuo8.model.ReadProgress
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BookRepository(
    private val api: BookSourceApi,
    private val shelf: ShelfStore,
    private val progress: ProgressStore,
    private val cache: ChapterCache,
    private val temporaryCache: ChapterCache,
    private val catalogCache: CatalogCache,
    private val offlineDownloads: OfflineDownloadManager,
    private val exportDir: File
) {
    /**
     * Access-ordered map, so keys.first() is always the least recently used entry and even a plain
     * get reorders it; every access must hold the lock.
     */
    private val detailCache = LinkedHashMap<String, BookDetail>(4, 0.75f, true)
    private val prefetchScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val prefetchLock = Any()
    private val prefetching = hashSetOf<String>()
    private val progressFlushScheduled = AtomicBoolean(false)

    // 离线下载的书的目录缓存不能被淘汰
    private fun pinnedCatalogUrls(): Set<String> =
        offlineDownloads.store.all().map { it.bookUrl }.toSet()

    suspend fun bookDetail(
        bookUrl: String,
        forceRefresh: Boolean = false
    ): BookDetail {
        if (!forceRefresh) {
            synchronized(detailCache) { detailCache[bookUrl] }?.let { return it }
        }
        val fresh = try {
            fetchDetail(bookUrl)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Throwable) {
            // 联网失败时退回到已缓存的目录
            return io { catalogCache.get(bookUrl) } ?: throw e
        }
        synchronized(detailCache) {
            detailCache[bookUrl] = fresh
            // Keeps at most 4 details; a fifth insert evicts the least recently read book.
            while (detailCache.size > 4) {
                detailCache.remove(detailCache.keys.first())
            }
        }
        io {
            catalogCache.put(bookUrl, fresh, pinnedCatalogUrls())

            // 已加入书架的书顺手比对一次目录。
            if (shelf.contains(bookUrl)) {
                shelf.applyUpdateCheck(
                    fresh.book.copy(bookUrl = bookUrl), fresh.chapters.size, fresh.lastChapterUrl, false
                )
            }
        }
        return fresh
    }

    suspend fun cacheSizeBytes(): Long = io { temporaryCache.sizeBytes() }

    suspend fun chapter(chapterUrl: String, useCache: Boolean = true): ChapterContent {
        // With useCache false the read is skipped, but the fresh chapter still overwrites the
        // cache.
        if (useCache) io { cache.get(chapterUrl) }?.let { return it }
        val fresh = io { api.chapter(chapterUrl) }
        io { cache.put(chapterUrl, fresh) }
        return fresh
    }

    suspend fun fetchDetail(bookUrl: String): BookDetail {
        try {
            val page = withContext(Dispatchers.IO) { api.detailPage(bookUrl) }
            if (!page.isHtml) {
                return page.detail
            }
            return coroutineScope { api.parseDetail(page, bookUrl) }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Throwable) {
            throw e.toAppException()
        }
    }

    fun progressOf(bookUrl: String): ReadProgress? =
        synchronized(progress.cache) { progress.cache[bookUrl] }

    fun removeFromShelf(bookUrl: String) {
        synchronized(shelf.lock) {
            val books = shelf.books.value.toMutableList()
            books.removeAll { it.bookUrl == bookUrl }
            // The shelf is only rewritten when a book was actually removed.
            if (books != shelf.books.value) {
                shelf.books.value = books
                shelf.write(books)
            }
        }
    }

    fun saveProgress(bookUrl: String, p: ReadProgress) {
        if (bookUrl.isBlank() || p.chapterUrl.isBlank()) return
        if (!bookUrl.isBlank()) {
            synchronized(progress.cache) {
                progress.removed.remove(bookUrl)
                // NaN or infinite ratios become 0 and others are clamped, e.g. 1.3 becomes 1 and
                // -0.2 becomes 0.
                val ratio = p.ratio.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f
                progress.cache[bookUrl] = p.copy(ratio = ratio)
                // 最多保留 500 本书的进度
                if (progress.cache.size > 500) {
                    // The entries with the oldest updatedAt go first; 503 entries evict 3.
                    val evicted = progress.cache.entries
                        .sortedWith(compareBy { it.value.updatedAt })
                        .take(progress.cache.size - 500)
                        .map { it.key }
                    for (key in evicted) {
                        progress.cache.remove(key)
                        progress.removed.remove(key)
                    }
                }
            }
        }

        // Only the first save in a window launches a flush; later saves within the 1200 ms just
        // update the cache and ride along.
        if (progressFlushScheduled.compareAndSet(false, true)) {
            prefetchScope.launch {
                delay(1200L)
                // The flag is cleared before flushing, so a save arriving during the flush
                // schedules another one instead of being dropped.
                progressFlushScheduled.set(false)
                progress.flush()
            }
        }
    }

}

// 在 IO 线程执行，非取消异常统一转换为应用异常
private suspend inline fun <T> io(crossinline block: suspend CoroutineScope.() -> T): T =
    withContext(Dispatchers.IO) {
        try {
            block()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Throwable) {
            throw e.toAppException()
        }
    }
