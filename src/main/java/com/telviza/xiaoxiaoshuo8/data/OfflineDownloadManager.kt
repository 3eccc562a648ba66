/*
 * Downloads a whole book as one TXT file, splits it into chapters and writes each chapter into the
 * chapter cache, while keeping a stored OfflineBook record and a per-book StateFlow in step. Both
 * maps are keyed by book URL: start launches one job per book on an IO scope and records it in
 * jobs, and its state flow lives in states. cancel stops a job; delete also waits for it to finish
 * before removing the record and the cached chapters. recordsVersion is incremented after each
 * record change so observers know to re-read the store.
 */
package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.core.DebugLog
import com.telviza.xiaoxiaoshuo8.data.jieqi.JieqiApi
import com.telviza.xiaoxiaoshuo8.data.jieqi.JieqiParser
import com.telviza.xiaoxiaoshuo8.data.local.ChapterCache
import com.telviza.xiaoxiaoshuo8.data.local.OfflineBook
import com.telviza.xiaoxiaoshuo8.data.local.OfflineBookStore
import com.telviza.xiaoxiaoshuo8.model.BookDetail
import com.telviza.xiaoxiaoshuo8.model.Chapter
import com.telviza.xiaoxiaoshuo8.model.ChapterContent
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OfflineDownloadManager(
    private val api: JieqiApi,
    private val cache: ChapterCache,
    val store: OfflineBookStore,
) {
    /**
     * The SupervisorJob keeps one book's failed download from cancelling the scope or other books'
     * downloads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Flows are created by init, start or delete and are never removed, so a collector keeps the
     * same flow when a download is restarted.
     */
    val states = ConcurrentHashMap<String, MutableStateFlow<OfflineDownloadState>>()
    /**
     * Holds only the current job for each URL; a job removes its entry in finally only if the
     * entry still points to that job.
     */
    private val jobs = ConcurrentHashMap<String, Job>()
    private val _recordsVersion = MutableStateFlow(0L)

    val recordsVersion: StateFlow<Long> = _recordsVersion.asStateFlow()

    init {
        // 重启后把上次未结束的下载标记为中断
        for (book in store.all()) {
            // Complete is checked first, so a complete book shows as Complete whatever its stored
            // state is.
            val state: OfflineDownloadState = if (book.complete) {
                OfflineDownloadState.Complete(book.downloaded)
            } else if (book.state == OfflineBook.State.RUNNING || book.state == OfflineBook.State.QUEUED) {
                // The rewritten record persists the interruption, so later reads see FAILED
                // instead of a download that no longer runs.
                store.put(book.copy(state = OfflineBook.State.FAILED, error = "download_interrupted"))
                OfflineDownloadState.Failed("download_interrupted")
            } else if (book.state == OfflineBook.State.CANCELLED) {
                OfflineDownloadState.Cancelled
            } else {
                // The remaining states, such as FAILED, keep the error that was stored with them.
                OfflineDownloadState.Failed(book.error)
            }
            states[book.bookUrl] = MutableStateFlow(state)
        }
    }

    /** 任何下载记录相关变化（增删改进度）时递增 */
    private fun bumpRecords() {
        // StateFlow ignores a value equal to its current one, so the counter has to change on
        // every call for collectors to be notified.
        _recordsVersion.value = _recordsVersion.value + 1
    }

    /** 输出缺失章节信息（前 30 条） */
    private fun logMissingChapters(label: String, chapters: List<Chapter>) {
        if (chapters.isNotEmpty()) {
            // Chapter numbers are printed 1-based: for 45 chapters this writes 30 lines, then one
            // summary line giving 45.
            chapters.take(30).forEach { ch ->
                DebugLog.w("Offline", "$label: #${ch.index + 1} ${ch.title} ${ch.url}", null)
            }
            if (chapters.size > 30) {
                DebugLog.w("Offline", "$label: 仅列出前 30 条，共 ${chapters.size} 章", null)
            }
        }
    }

    /**
     * Progress is recounted from the cache instead of being incremented, so chapters cached by
     * earlier runs also count. Nothing happens if the record has already been deleted.
     */
    private fun updateProgress(url: String, detail: BookDetail) {
        val currentBook = store.get(url) ?: return
        val cachedSoFar = cache.cachedAmong(detail.chapters.map { it.url }).size
        store.put(currentBook.copy(
            downloaded = cachedSoFar,
            bytes = cache.sizeBytesAmong(detail.chapters.map { it.url })))
        bumpRecords()
    }

    /**
     * For example, a book with 100 chapters of which 97 are cached gives 3.
     */
    suspend fun missingChapters(detail: BookDetail): Int = withContext(Dispatchers.IO) {
        val urls = detail.chapters.map { it.url }
        val cached = cache.cachedAmong(urls)
        urls.count { it !in cached }
    }

    fun start(detail: BookDetail) {
        val url = detail.book.url
        val flow = states.getOrPut(url) { MutableStateFlow(OfflineDownloadState.Idle) }
        // A second start while a job is still active is ignored and leaves the record untouched.
        if (jobs[url]?.isActive == true) return

        // The record is rebuilt as QUEUED, so any field not passed here takes OfflineBook's
        // default.
        store.put(
            OfflineBook(
                bookUrl = url,
                title = detail.book.title,
                chapterUrls = detail.chapters.map { it.url },
                state = OfflineBook.State.QUEUED,
            ),
        )
        bumpRecords()

        val job = scope.launch {
            try {
                store.put(store.get(url)!!.copy(state = OfflineBook.State.RUNNING))
                bumpRecords()
                var lastPercent = -1
                var lastReported = 0L
                // This callback runs during the download; ensureActive throws
                // CancellationException, which reaches the cancellation handler below.
                val txt = api.txt(url) { downloaded, total ->
                    // The read blocks, so a cancel takes effect at the next chunk.
                    ensureActive()
                    if (total > 0) {
                        // 只在百分比变化时更新
                        val percent = (100 * downloaded / total).toInt().coerceIn(0, 100)
                        if (percent != lastPercent) {
                            lastPercent = percent
                            flow.value = OfflineDownloadState.Running(downloaded, total)
                        }
                    } else if (downloaded - lastReported >= 262144L) {
                        // 总大小未知时每 256KB 更新一次
                        lastReported = downloaded
                        flow.value = OfflineDownloadState.Running(downloaded, -1L)
                    }
                }
                val chapters = detail.chapters
                flow.value = OfflineDownloadState.Processing(0, chapters.size)

                val skippedChapters = mutableListOf<Chapter>()
                // Chapters that the splitter cannot find in the TXT are reported through the
                // callback and never reach parts.
                val parts = JieqiParser.splitTxtChapters(txt, chapters) { skipped ->
                    skippedChapters.add(skipped)
                }
                logMissingChapters("拆章未匹配（TXT 无此标题行）", skippedChapters)
                parts.forEachIndexed { index, (chapter, content) ->
                    ensureActive()
                    cache.put(
                        chapter.url,
                        ChapterContent(chapter.title, content,
                            chapters.getOrNull(chapter.index - 1)?.url, chapters.getOrNull(chapter.index + 1)?.url, false),
                    )
                    // This fires at indices 0, 16, 32 and so on, so the first stored chapter
                    // already updates progress.
                    if (index % 16 == 0) { // 每16章更新一次数据库进度
                        updateProgress(url, detail)
                        flow.value = OfflineDownloadState.Processing(index + 1, chapters.size)
                    }
                }
                // 输出缓存写入失败的章节信息（前 30 条）
                val finalCached = cache.cachedAmong(chapters.map { it.url })
                val finalCachedSize = finalCached.size
                val skippedUrls = skippedChapters.mapTo(HashSet()) { it.url }
                // Skipped chapters are excluded here, so each missing chapter is logged under only
                // one of the two labels.
                val failedChapters = chapters.filter { it.url !in finalCached && it.url !in skippedUrls }
                logMissingChapters("缓存写入失败", failedChapters)
                // 更新存储记录
                val download = store.get(url)!!.copy(
                    downloaded = finalCachedSize,
                    total = chapters.size,
                    bytes = cache.sizeBytesAmong(chapters.map { it.url }),
                    state = if (finalCachedSize == chapters.size) OfflineBook.State.COMPLETE else OfflineBook.State.FAILED,
                    error = if (finalCachedSize == chapters.size) "" else "download_incomplete",
                )
                store.put(download)
                bumpRecords()
                // 写入诊断日志
                if (download.complete) {
                    DebugLog.log("I", "Offline", "整本下载完成《${detail.book.title}》: ${finalCachedSize}/${chapters.size} 章, TXT ${txt.length} 字符, ${download.bytes} 字节", null)
                } else {
                    DebugLog.w("Offline", "整本下载不完整《${detail.book.title}》: 缺 ${chapters.size - finalCachedSize} 章（拆章未匹配 ${skippedChapters.size}, 缓存写入失败 ${failedChapters.size}）, TXT ${txt.length} 字符", null)
                }
                flow.value = if (download.complete) OfflineDownloadState.Complete(finalCachedSize) else OfflineDownloadState.Failed(download.error)
            } catch (_: CancellationException) {
                val current = jobs[url]
                // If another job for this URL is now registered, it owns the record and flow, so
                // this one leaves them alone. cancel clears the entry first, which makes current
                // null, and delete leaves this same job in the map; in both cases the handler goes
                // on.
                if (current != null && current !== coroutineContext.job) return@launch
                val found = store.get(url)
                // The record may already be gone, so there may be nothing left to mark
                // as cancelled.
                if (found != null) {
                    store.put(found.copy(state = OfflineBook.State.CANCELLED, error = ""))
                    bumpRecords()
                }
                flow.value = OfflineDownloadState.Cancelled
            } catch (error: Throwable) {
                // Any other error is stored and shown as the text of its app-level error.
                val errorMsg = error.toAppException().error.toString()
                DebugLog.log("E", "Offline", "整本下载失败《${detail.book.title}》 $url", error)
                val found = store.get(url)
                if (found != null) {
                    store.put(found.copy(state = OfflineBook.State.FAILED, error = errorMsg))
                    bumpRecords()
                }
                flow.value = OfflineDownloadState.Failed(errorMsg)
            } finally {
                // The two-argument remove deletes the entry only while it still maps to this job,
                // so a newer job's entry stays.
                jobs.remove(url, coroutineContext.job)
            }
        }
        jobs[url] = job
    }

    fun cancel(bookUrl: String) {
        // The entry is removed before cancelling, so the job's cancellation handler sees null and
        // still marks the record CANCELLED.
        jobs.remove(bookUrl)?.cancel()
    }

    suspend fun delete(bookUrl: String) {
        withContext(Dispatchers.IO) {
            // The job is cancelled and awaited, so its cancel handler runs before the record is
            // deleted.
            jobs[bookUrl]?.cancelAndJoin()
            val existed = store.delete(bookUrl)
            if (existed != null) {
                bumpRecords()
            }
            // Only the chapter URLs stored in the record are evicted from the cache.
            existed?.chapterUrls?.forEach(cache::remove)
            // The flow is reset to Idle rather than removed, so existing collectors see the
            // deletion.
            states.getOrPut(bookUrl) { MutableStateFlow(OfflineDownloadState.Idle) }.value = OfflineDownloadState.Idle
        }
    }
}
