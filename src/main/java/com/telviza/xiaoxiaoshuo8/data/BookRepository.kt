/*
 * Coordinates reading data for the app: book details and chapter text come from the network
 * through JieqiApi and pass through layered caches before reaching callers. Details sit in a
 * four-entry in-memory map and in CatalogCache, which also serves as the fallback when a fetch
 * fails. Chapter text is read from the persistent cache first, then the temporary one, and new
 * downloads land in the temporary one. Reading progress is kept in ProgressStore's map and flushed
 * on a throttled background job, and prefetches and flushes run on the shared prefetchScope. Most
 * suspend calls run on the IO dispatcher, rethrow cancellation untouched and turn other failures
 * into AppException.
 */
package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.core.clearCacheFiles
import com.telviza.xiaoxiaoshuo8.data.jieqi.JieqiApi
import com.telviza.xiaoxiaoshuo8.data.local.CatalogCache
import com.telviza.xiaoxiaoshuo8.data.local.ChapterCache
import com.telviza.xiaoxiaoshuo8.data.local.ProgressStore
import com.telviza.xiaoxiaoshuo8.data.local.ShelfStore
import com.telviza.xiaoxiaoshuo8.model.BookDetail
import com.telviza.xiaoxiaoshuo8.model.Chapter
import com.telviza.xiaoxiaoshuo8.model.ShelfBook
import com.telviza.xiaoxiaoshuo8.model.ChapterContent
import com.telviza.xiaoxiaoshuo8.model.ReadProgress
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException
import com.telviza.xiaoxiaoshuo8.ui.reader.Chapters
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Holds its own in-memory state (detail map, prefetch set, flush flag), while the stores passed in
 * are shared; methods here lock on those stores' lock objects (shelf.lock, progress.cache,
 * temporaryCache.lock, catalogCache.cache) rather than on this instance.
 */
class BookRepository(
    private val api: JieqiApi,
    val shelf: ShelfStore,
    val progress: ProgressStore,
    private val cache: ChapterCache,
    private val temporaryCache: ChapterCache,
    private val catalogCache: CatalogCache,
    val offlineDownloads: OfflineDownloadManager,
    private val exportDir: File
) : Chapters {
    /**
     * Access-ordered LinkedHashMap (third argument true), so get and put both move a key to the
     * end and keys.first() is the least recently used entry; because get reorders the map, reads
     * are synchronized as well.
     */
    private val detailCache = LinkedHashMap<String, BookDetail>(4, 0.75f, true)
    /**
     * SupervisorJob keeps one failed prefetch or flush from cancelling the others; nothing in this
     * class cancels the scope.
     */
    val prefetchScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val prefetchLock = Any()
    /**
     * URLs with a prefetch in flight, guarded by prefetchLock; an entry is removed when its job
     * ends, whether it succeeded or not.
     */
    private val prefetching = hashSetOf<String>()
    /**
     * True while a delayed progress flush is pending, so a burst of saveProgress calls schedules
     * only one flush.
     */
    private val progressFlushScheduled = AtomicBoolean(false)

    // 离线下载的书的目录缓存不能被淘汰
    private fun pinnedCatalogUrls(): Set<String> =
        offlineDownloads.store.all().map { it.bookUrl }.toSet()

    suspend fun bookDetail(
        bookUrl: String,
        forceRefresh: Boolean = false
    ): BookDetail {
        // forceRefresh skips only the in-memory lookup; with it set, the network is always tried.
        if (!forceRefresh) {
            synchronized(detailCache) { detailCache[bookUrl] }?.let { return it }
        }
        // A failed fetch falls back to CatalogCache and returns early, skipping the memory map and
        // the shelf check; with no cached copy, the error from fetchDetail, already an
        // AppException, is rethrown.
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
            // Trims the map to four entries: when a fifth book is stored, the one least recently
            // read or stored is dropped.
            while (detailCache.size > 4) {
                detailCache.remove(detailCache.keys.first())
            }
        }
        io {
            catalogCache.put(bookUrl, fresh, pinnedCatalogUrls())

            // 已加入书架的书顺手比对一次目录。
            if (shelf.contains(bookUrl)) {
                // The book is copied with the requested URL so the shelf matches the key it was
                // stored under; silent is false here, while checkShelfUpdates lets the caller
                // choose.
                shelf.applyUpdateCheck(
                    fresh.book.copy(url = bookUrl), fresh.chapters.size, fresh.lastChapterUrl, false
                )
            }
        }
        return fresh
    }

    suspend fun cacheSizeBytes(): Long = io { temporaryCache.sizeBytes() }

    // 先查两层缓存，未命中再联网，新拉的正文放进临时缓存。
    override suspend fun chapter(chapterUrl: String, useCache: Boolean): ChapterContent {
        // With useCache false both caches are skipped, but the fresh text still overwrites the
        // temporary cache entry.
        if (useCache) cachedChapter(chapterUrl)?.let { return it }
        val fresh = fetchChapter(chapterUrl)
        putPagedChapter(chapterUrl, fresh)
        return fresh
    }

    suspend fun fetchDetail(bookUrl: String): BookDetail {
        try {
            val page = withContext(Dispatchers.IO) { api.detailPage(bookUrl) }
            // Non-HTML responses already carry a parsed detail, so parsing happens only for HTML
            // pages.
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

    /**
     * Reads only the in-memory map, synchronized on the same map that saveProgress mutates.
     */
    fun progressOf(bookUrl: String): ReadProgress? =
        synchronized(progress.cache) { progress.cache[bookUrl] }

    fun removeFromShelf(bookUrl: String) {
        synchronized(shelf.lock) {
            val books = shelf.books.value.toMutableList()
            books.removeAll { it.book.url == bookUrl }
            // List equality compares elements, so the store is rewritten only when a book was
            // actually removed.
            if (books != shelf.books.value) {
                shelf.books.value = books
                shelf.write(books)
            }
        }
    }

    override fun saveProgress(bookUrl: String, p: ReadProgress) {
        // A blank book URL or chapter URL means nothing is stored and no flush is scheduled.
        if (bookUrl.isBlank() || p.chapterUrl.isBlank()) return
        if (!bookUrl.isBlank()) {
            synchronized(progress.cache) {
                progress.localDeletingUrls.remove(bookUrl)
                // NaN or infinite ratios become 0 and the rest are clamped: 1.3 gives 1, and -0.2
                // gives 0.
                val ratio = p.ratio.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f
                progress.cache[bookUrl] = p.copy(ratio = ratio)
                // 最多保留 500 本书的进度
                if (progress.cache.size > 500) {
                    // Oldest updatedAt goes first: with 503 entries, the three least recently
                    // updated books are dropped along with their localDeletingUrls marks.
                    val evicted = progress.cache.entries
                        .sortedWith(compareBy { it.value.updatedAt })
                        .take(progress.cache.size - 500)
                        .map { it.key }
                    for (key in evicted) {
                        progress.cache.remove(key)
                        progress.localDeletingUrls.remove(key)
                    }
                }
            }
        }

        // Only the caller that flips the flag launches the flush. The flag is cleared before
        // writing, so a save that arrives during the write schedules another flush instead of
        // being lost.
        if (progressFlushScheduled.compareAndSet(false, true)) {
            prefetchScope.launch {
                delay(1200L)
                progressFlushScheduled.set(false)
                progress.flush()
            }
        }
    }


    /**
     * Goes through bookDetail, so it may return the memory copy or the CatalogCache fallback.
     */
    override suspend fun chapters(bookUrl: String): List<Chapter> = bookDetail(bookUrl).chapters

    override fun markRead(bookUrl: String) = shelf.markRead(bookUrl)

    /** 在后台把这一章读进缓存；同一章同时只取一次，失败不报。 */
    override fun prefetch(url: String?) {
        if (url.isNullOrBlank()) return
        // add returns false for a URL already in flight, so a duplicate request returns at once.
        synchronized(prefetchLock) { if (!prefetching.add(url)) return }
        prefetchScope.launch {
            try {
                // With useCache true, a chapter already in either cache costs no network call.
                chapter(url, true)
            } catch (_: Throwable) {
            } finally {
                synchronized(prefetchLock) { prefetching.remove(url) }
            }
        }
    }

    /** 加入书架，以当前目录为比对更新的基线。 */
    fun addToShelf(detail: BookDetail) {
        val now = System.currentTimeMillis()
        // Both timestamps start at the same moment, and the two boolean flags start false.
        shelf.add(ShelfBook(detail.book, now, now, detail.chapters.size, detail.lastChapterUrl, false, false))
    }

    // 临时正文缓存当前持有的条目数
    suspend fun cachedChapterCount(): Int = withContext(Dispatchers.IO) {
        try {
            // Counts under the same lock that clearTemporaryChapterCache holds while deleting
            // files.
            synchronized(temporaryCache.lock) { temporaryCache.entries().size }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            throw e.toAppException()
        }
    }

    // 持久缓存与临时缓存中已有正文的章节合在一起返回
    suspend fun cachedChapters(chapterUrls: List<String>): Set<String> =
        withContext(Dispatchers.IO) {
            try {
                val persisted = cache.cachedAmong(chapterUrls)
                // 只问尚未被持久缓存覆盖的章节
                val temporary = temporaryCache.cachedAmong(chapterUrls.filter { it !in persisted })
                // Set union, so a URL found in both caches counts once.
                persisted + temporary
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                throw e.toAppException()
            }
        }

    // 只统计 catalogCache 自身已持有的条目数
    suspend fun catalogCacheCount(): Int = withContext(Dispatchers.IO) {
        try {
            synchronized(catalogCache.cache) { catalogCache.entries().size }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            throw e.toAppException()
        }
    }

    // 目录缓存的大小统计（字节）
    suspend fun catalogCacheSizeBytes(): Long = withContext(Dispatchers.IO) {
        try {
            catalogCache.sizeBytes()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            throw e.toAppException()
        }
    }

    // 跨两层缓存查正文：先查持久缓存，未命中再查临时缓存
    suspend fun cachedChapter(chapterUrl: String): ChapterContent? = withContext(Dispatchers.IO) {
        try {
            cache.get(chapterUrl) ?: temporaryCache.get(chapterUrl)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            throw e.toAppException()
        }
    }

    suspend fun fetchChapter(chapterUrl: String): ChapterContent = withContext(Dispatchers.IO) {
        try {
            api.chapter(chapterUrl)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            throw e.toAppException()
        }
    }

    // 把新拉取的正文放进临时缓存
    suspend fun putPagedChapter(chapterUrl: String, fresh: ChapterContent) {
        withContext(Dispatchers.IO) {
            try {
                temporaryCache.put(chapterUrl, fresh)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                throw e.toAppException()
            }
        }
    }

    // 逐本拉取书架上每本书的详情，更新缓存后交给书架判定是否有更新
    suspend fun checkShelfUpdates(silent: Boolean): ShelfUpdateResult =
        withContext(Dispatchers.IO) {
            // Each check also refreshes the detail map and CatalogCache, so a later bookDetail can
            // answer without a network call; the Boolean from applyUpdateCheck marks a book as
            // updated.
            checkBookUpdates(shelf.books.value.map { it.book.url }) { url ->
                val detail = fetchDetail(url)
                // 详情缓存只保留最近放入的 4 本，超出时从最早的一本开始移除
                synchronized(detailCache) {
                    detailCache.put(url, detail)
                    while (detailCache.size > 4) {
                        detailCache.remove(detailCache.keys.first())
                    }
                }
                // Offline-downloaded books are passed as pinned here too, as in bookDetail.
                catalogCache.put(url, detail, pinnedCatalogUrls())
                shelf.applyUpdateCheck(detail.book.copy(url = url), detail.chapters.size, detail.lastChapterUrl, silent)
            }
        }

    private suspend fun checkBookUpdates(
        urls: List<String>,
        check: suspend (String) -> Boolean,
    ): ShelfUpdateResult = coroutineScope {
        // At most four checks run at the same time.
        val gate = Semaphore(4)
        // async starts every coroutine at once, but the semaphore lets only four run check at a
        // time; awaitAll keeps results in the order of urls.
        val results = urls.map { url ->
            async {
                gate.withPermit {
                    try {
                        Result.success(check(url))
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Failures are captured per book so one bad book does not cancel the rest;
                        // a Throwable that is not an Exception is not caught and ends the whole
                        // scope.
                        Result.failure(e)
                    }
                }
            }
        }.awaitAll()

        // Example with three books: one returns true, one returns false and one throws, giving
        // updated 1, checked 2 and failed 1.
        val updatedCount = results.count { result ->
            result.getOrDefault(false)
        }
        val checkedCount = results.count { result ->
            result.isSuccess
        }
        val failedCount = results.count { result ->
            result.isFailure
        }
        // Takes the first failure in shelf order, converted to its error value; it is null when
        // every check succeeded.
        val firstError = results
            .asSequence()
            .mapNotNull { result ->
                result.exceptionOrNull()?.toAppException()?.error
            }
            .firstOrNull()

        ShelfUpdateResult(
            updatedCount = updatedCount,
            checkedCount = checkedCount,
            failedCount = failedCount,
            firstError = firstError,
        )
    }

    // 清空目录缓存，连同详情缓存一起清掉
    suspend fun clearCatalogCache() {
        withContext(Dispatchers.IO) {
            try {
                catalogCache.clear()
                // The detail map is cleared too; otherwise bookDetail would keep returning entries
                // the catalog cache no longer holds.
                synchronized(detailCache) { detailCache.clear() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                throw e.toAppException()
            }
        }
    }

    suspend fun clearExports() = withContext(Dispatchers.IO) {
        try {
            clearCacheFiles(exportDir)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            throw error.toAppException()
        }
    }

    suspend fun clearTemporaryChapterCache() = withContext(Dispatchers.IO) {
        try {
            // Deletes under the same lock that cachedChapterCount takes.
            synchronized(temporaryCache.lock) {
                clearCacheFiles(temporaryCache.dir)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            throw error.toAppException()
        }
    }

    suspend fun exportBookTxt(detail: BookDetail): File = withContext(Dispatchers.IO) {
        try {
            exportDir.mkdirs()
            // Every character that is not a letter, digit, dot, underscore or hyphen becomes an
            // underscore, so "A/B: C" turns into "A_B__C". The result is cut to 80 characters, and
            // a blank result becomes "book".
            val safeTitle = detail.book.title
                .replace("[^\\p{L}\\p{N}._-]".toRegex(), "_")
                .take(80)
                .ifBlank { "book" }
            // The URL hash, written as unsigned hex, keeps books with the same sanitized title
            // apart unless their hashes collide; for example, a hash of -1 gives ffffffff.
            val suffix = detail.book.url.hashCode().toUInt().toString(16)
            val target = File(exportDir, "${safeTitle}_$suffix.txt")
            // Writing goes to a temp file in the same directory, which is renamed at the end, so
            // the target file appears only once it is complete.
            val temp = File.createTempFile("export-", ".tmp", exportDir)
            try {
                // Only the persistent cache is read, so a chapter held solely in the temporary
                // cache aborts the whole export with an IOException.
                temp.bufferedWriter(Charsets.UTF_8).use { writer ->
                    detail.chapters.forEach { chapter ->
                        val content = cache.get(chapter.url)
                            ?: throw IOException("缺少离线章节：${chapter.title}")
                        if (content.title.isNotBlank()) {
                            writer.write(content.title)
                            writer.write("\n\n")
                        }
                        content.paragraphs.forEach { paragraph -> writer.write(paragraph + "\n") }
                        writer.write("\n")
                    }
                }
                if (!temp.renameTo(target)) throw IOException("无法写入导出文件")
            } catch (error: Throwable) {
                // Any failure, cancellation included, removes the partial temp file before
                // rethrowing.
                temp.delete()
                throw error
            }
            temp.delete()
            target
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            throw error.toAppException()
        }
    }

    suspend fun exportSizeBytes(): Long = withContext(Dispatchers.IO) {
        try {
            // listFiles returns null for a missing directory, which counts as 0, and
            // subdirectories add nothing.
            exportDir.listFiles().orEmpty().sumOf { file -> if (file.isFile) file.length() else 0L }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            throw error.toAppException()
        }
    }

    /**
     * Flushes at once, without touching the scheduled-flush flag.
     */
    suspend fun flushProgress(){
        progress.flush()
    }

    // 取消原样抛出，其余异常统一转为 AppException。
    suspend fun listPageIo(categoryPath:String)= try { api.category(categoryPath) } catch(e:CancellationException){throw e} catch(t:Throwable){throw t.toAppException()}

    internal suspend fun saveProgress(){
        // 节流落盘：延迟 1.5s 后清除调度标记并写盘，窗口内多次更新合并为一次。
        delay(1_500)
        progressFlushScheduled.set(false)
        progress.flush()
    }

    // 取消原样抛出，其余异常统一转为 AppException。
    suspend fun search(keyword:String)= try { api.search(keyword) } catch(e:CancellationException){throw e} catch(t:Throwable){throw t.toAppException()}
}

// 在 IO 线程执行，非取消异常统一转换为应用异常
private suspend inline fun <T> io(crossinline block: suspend CoroutineScope.() -> T): T =
    withContext(Dispatchers.IO) {
        // Because the block is crossinline, it is inlined into withContext's lambda and cannot
        // return from the calling function.
        try {
            block()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Throwable) {
            throw e.toAppException()
        }
    }
