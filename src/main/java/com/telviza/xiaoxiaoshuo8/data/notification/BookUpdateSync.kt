package com.telviza.xiaoxiaoshuo8.data.notification

import com.telviza.xiaoxiaoshuo8.data.ShelfUpdateResult
import com.telviza.xiaoxiaoshuo8.data.local.ShelfStore
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** 书架更新检查：定时、回到前台（过期时）与手动三种入口共用一把锁；新章节经 [notify] 发通知。 */
class BookUpdateSync(
    private val store: ShelfStore,
    private val lastScanAt: () -> Long,
    private val setLastScanAt: (Long) -> Unit,
    private val canNotify: () -> Boolean,
    private val notify: (List<BookUpdateEvent>) -> Boolean,
    private val scanner: suspend (Boolean) -> ShelfUpdateResult,
) {
    val mutex = Mutex()

    /**
     * Serialized by the same mutex; always scans and returns whatever runAutomatic reports.
     */
    suspend fun runScheduled(): Boolean = mutex.withLock {
        runAutomatic(force = true)
    }

    /**
     * Shares the mutex with the other runs; skips the scan if the last one is under an hour old.
     */
    suspend fun runIfStale() {
        mutex.withLock {
            runAutomatic(force = false)
        }
    }

    /**
     * Holds the shared mutex so a manual scan never overlaps another run; the result shows on
     * screen, so nothing is queued for notification.
     */
    suspend fun refreshManually(): ShelfUpdateResult = mutex.withLock {
        scan(silent = true)
    }

    /**
     * Returns true when pending notifications could not be delivered, or when a scan
     * checked no book and had failures.
     */
    suspend fun runAutomatic(force: Boolean): Boolean {
        val delivered = deliverPending()
        val sinceLastScan = System.currentTimeMillis() - lastScanAt()
        // Skip the scan if the last one ran less than an hour ago.
        if (!force && sinceLastScan >= 0L && sinceLastScan < 3_600_000L) return !delivered
        val result = scan(false)
        // Delivery runs again after the scan so that events the scan marked pending are sent in
        // the same run.
        return !deliverPending() || (result.checkedCount == 0 && result.failedCount > 0)
    }

    suspend fun deliverPending(): Boolean {
        coroutineContext.ensureActive()
        val pending = store.books.value
            .filter { it.pendingNotification }
            .map { shelfBook ->
                BookUpdateEvent(
                    bookUrl = shelfBook.book.url,
                    title = shelfBook.book.title,
                    latestChapterTitle = shelfBook.book.latestChapter,
                    addedAt = shelfBook.addedAt,
                    chapterCount = shelfBook.knownChapterCount,
                    lastChapterUrl = shelfBook.knownLastChapterUrl
                )
            }
        // Nothing pending counts as delivered.
        if (pending.isEmpty()) return true
        if (canNotify()) {
            val delivered = notify(pending)
            // A failed delivery keeps the books pending only while notifications are still
            // allowed; if permission was lost meanwhile, the entries are updated below as if
            // delivered.
            if (!delivered && canNotify()) return false
        }
        val byBook = pending.associateBy { it.bookUrl }
        synchronized(store.lock) {
            val current = store.books.value.toMutableList()
            for (index in current.indices) {
                val book = current[index]
                val event = byBook[book.book.url] ?: continue
                // Only entries that still match the snapshot are updated, so a book that changed
                // after the snapshot was taken is left pending.
                if (book.pendingNotification &&
                    book.addedAt == event.addedAt &&
                    book.knownChapterCount == event.chapterCount &&
                    book.knownLastChapterUrl == event.lastChapterUrl) current[index] = book.copy(pendingNotification = false)
            }
            // The store is written only when a list entry changed.
            if (current != store.books.value) {
                store.books.value = current
                store.write(current)
            }
        }
        return true
    }

    suspend fun scan(silent: Boolean): ShelfUpdateResult {
        val result = scanner(silent)
        // A scan cancelled while running returns here without recording a scan time.
        coroutineContext.ensureActive()
        // The last-scan time moves only when at least one book was checked, so a run where every
        // check failed is retried on the next automatic run instead of waiting an hour.
        if (result.checkedCount > 0) setLastScanAt(System.currentTimeMillis())
        return result
    }
}
