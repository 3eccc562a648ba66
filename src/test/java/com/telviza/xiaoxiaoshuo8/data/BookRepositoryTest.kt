/*
 * Robolectric tests that drive the app container's BookRepository against a local BookSiteStub
 * server. Each test starts a fresh stub and publishes its origin in the book.origin system
 * property before the test runs, and stops it and clears the property afterwards. The tests cover
 * listing, search, catalog fallback, chapter caching and prefetch, progress, shelf and update
 * checks, offline download, TXT export and cache clearing. They check results through the
 * repository and through fresh ProgressStore and ShelfStore instances.
 */
package com.telviza.xiaoxiaoshuo8.data

import android.app.Notification
import android.app.NotificationManager
import com.telviza.xiaoxiaoshuo8.App
import com.telviza.xiaoxiaoshuo8.data.local.OfflineBook
import com.telviza.xiaoxiaoshuo8.data.local.ProgressStore
import com.telviza.xiaoxiaoshuo8.data.local.ShelfStore
import com.telviza.xiaoxiaoshuo8.model.BookSection
import com.telviza.xiaoxiaoshuo8.model.ReadProgress
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.BookSiteStub

/** The book jobs through BookRepository as AppContainer builds it, against the book-site stand-in. */
@RunWith(RobolectricTestRunner::class)
class BookRepositoryTest {
    private lateinit var site: BookSiteStub
    private val app get() = RuntimeEnvironment.getApplication() as App
    private val repo get() = app.container.bookRepository
    /**
     * The stub serves the book at path /1_1001/, and its chapters are at /1_1001/<n>.html.
     */
    private val bookUrl get() = site.origin() + "/1_1001/"

    private fun chapterUrl(id: Int) = "${site.origin()}/1_1001/$id.html"

    @Before
    fun startSite() {
        site = BookSiteStub.start(0)
        System.setProperty("book.origin", site.origin())
    }

    @After
    fun stopSite() {
        // Some tests stop the site themselves, so a second stop must not fail the teardown.
        runCatching { site.stop() }
        System.clearProperty("book.origin")
    }

    @Test
    fun categoryAndRanking() = runBlocking {
        // The category page must contain a Cards section holding one book, and the ranking page a
        // single Ranked section with three books in rank order.
        val cards = repo.listPageIo("/xuanhuanxiaoshuo/").sections.first { it.style == BookSection.Style.Cards }
        assertEquals(listOf("星海归途"), cards.books.map { it.title })
        val ranking = repo.listPageIo("/paihangbang/").sections.single()
        assertEquals(BookSection.Style.Ranked, ranking.style)
        assertEquals(listOf("星海归途", "山间修行录", "城市夜行者"), ranking.books.map { it.title })
    }

    @Test
    fun search() = runBlocking {
        assertEquals(listOf(bookUrl), repo.search("星海").map { it.url })
        // A keyword with no match gives an empty list, not an error.
        assertEquals(0, repo.search("无此书").size)
    }

    @Test
    fun detailFallsBackToCatalogCacheOffline() = runBlocking {
        val detail = repo.bookDetail(bookUrl)
        // The catalog has three chapters, with the first two in the first volume.
        assertEquals(listOf("第一卷 启程", "第一卷 启程", "第二卷 远航"), detail.chapters.map { it.volume })
        site.stop()
        // With the site stopped, a forced refresh must still return the same chapters, which
        // proves it falls back to the cached catalog.
        assertEquals(detail.chapters, repo.bookDetail(bookUrl, forceRefresh = true).chapters)
    }

    @Test
    fun chapterCachedAndNextPrefetched() = runBlocking {
        val first = repo.chapter(chapterUrl(1))
        assertFalse(first.fromCache)
        assertEquals(listOf("清晨的港口起了薄雾。", "林远背起行囊，回头看了一眼熟悉的街道。", "船笛响了三声。"), first.paragraphs)
        // The first chapter has no previous URL, and its next URL points to chapter 2.
        assertEquals(null to chapterUrl(2), first.prevUrl to first.nextUrl)
        assertTrue(repo.chapter(chapterUrl(1)).fromCache)
        repo.prefetch(first.nextUrl)
        // Prefetch finishes in the background, so the test polls the cache every 20 ms for up to 5
        // seconds.
        withTimeout(5_000) { while (repo.cachedChapters(listOf(chapterUrl(2))).isEmpty()) delay(20) }
    }

    @Test
    fun progressSavedAndRestored() = runBlocking {
        val progress = ReadProgress(chapterUrl(2), "第二章 风暴", 1, 0.5f, 1_000L, "星海归途", 3)
        repo.saveProgress(bookUrl, progress)
        // The flush is needed because the fresh ProgressStore below must read what was written to
        // disk.
        repo.flushProgress()
        assertEquals(progress, repo.progressOf(bookUrl))
        assertEquals(progress, ProgressStore(app).cache[bookUrl])
    }

    @Test
    fun shelfAddAndRemove() = runBlocking {
        repo.addToShelf(repo.bookDetail(bookUrl))
        // Adding to the shelf records the detail's chapter count, which is 3.
        assertEquals(3, ShelfStore(app)[bookUrl]?.knownChapterCount)
        repo.removeFromShelf(bookUrl)
        assertFalse(repo.shelf.contains(bookUrl))
        assertTrue(ShelfStore(app).value.isEmpty())
    }

    @Test
    fun shelfUpdatesManualStaleAndScheduledWithNotification() = runBlocking {
        val updates = app.container.bookUpdates
        repo.addToShelf(repo.bookDetail(bookUrl))
        site.appendChapter("1001", "第四章 灯塔", "灯塔亮了。")
        // The manual refresh sees the fourth chapter as one update. It sets hasUpdate without a
        // pending notification.
        assertEquals(1, updates.refreshManually().updatedCount)
        assertEquals(true to false, repo.shelf[bookUrl]!!.let { it.hasUpdate to it.pendingNotification })
        site.appendChapter("1001", "第五章 归来", "他回来了。")
        updates.runIfStale()
        // The count stays at 4 after runIfStale, so the fifth chapter is not picked up there.
        assertEquals(4, repo.shelf[bookUrl]!!.knownChapterCount)
        assertFalse(updates.runScheduled())
        // The scheduled run picks up the fifth chapter and posts exactly one notification, titled
        // with the book name.
        assertEquals(5 to false, repo.shelf[bookUrl]!!.let { it.knownChapterCount to it.pendingNotification })
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(listOf("星海归途"), posted.map { it.extras.getString(Notification.EXTRA_TITLE) })
    }

    @Test
    fun offlineDownloadCancelCompleteDelete() = runBlocking {
        val downloads = repo.offlineDownloads
        val detail = repo.bookDetail(bookUrl)
        // The stand-in answers one request at a time, so holding it keeps the TXT download in flight.
        synchronized(site) {
            downloads.start(detail)
            while (downloads.store.get(bookUrl)?.state != OfflineBook.State.RUNNING) Thread.sleep(10)
            downloads.cancel(bookUrl)
        }
        // The states flow for the book is observed while the download is cancelled and then
        // restarted.
        val state = downloads.states.getValue(bookUrl)
        withTimeout(5_000) { state.first { it == OfflineDownloadState.Cancelled } }
        assertEquals(OfflineBook.State.CANCELLED, downloads.store.get(bookUrl)?.state)
        downloads.start(detail)
        // The restarted download completes all 3 chapters.
        assertEquals(OfflineDownloadState.Complete(3), withTimeout(5_000) { state.first { it is OfflineDownloadState.Complete } })
        assertEquals(3 to 3, downloads.store.get(bookUrl)!!.let { it.downloaded to it.total })
        assertEquals(0, downloads.missingChapters(detail))
        downloads.delete(bookUrl)
        assertNull(downloads.store.get(bookUrl))
        // Deleting removes the store record, and all 3 chapters count as missing again.
        assertEquals(3, downloads.missingChapters(detail))
    }

    @Test
    fun exportTxtAndClearExports() = runBlocking {
        val detail = repo.bookDetail(bookUrl)
        // The export needs the finished offline download.
        repo.offlineDownloads.start(detail)
        withTimeout(5_000) { repo.offlineDownloads.states.getValue(bookUrl).first { it is OfflineDownloadState.Complete } }
        val file = repo.exportBookTxt(detail)
        assertTrue(file.name.startsWith("星海归途_"))
        // The export starts with the first chapter title, a blank line and then the first
        // paragraph.
        assertTrue(file.readText().startsWith("第一章 离港\n\n清晨的港口起了薄雾。\n"))
        // The export size must equal this one file's length.
        assertEquals(file.length(), repo.exportSizeBytes())
        repo.clearExports()
        assertEquals(0L, repo.exportSizeBytes())
    }

    @Test
    fun cacheSizesAndClearing() = runBlocking {
        repo.bookDetail(bookUrl)
        repo.chapter(chapterUrl(1))
        // One detail load and one chapter read must leave exactly one cached chapter and one
        // cached catalog.
        assertEquals(1 to 1, repo.cachedChapterCount() to repo.catalogCacheCount())
        assertTrue(repo.cacheSizeBytes() > 0 && repo.catalogCacheSizeBytes() > 0)
        repo.clearTemporaryChapterCache()
        repo.clearCatalogCache()
        assertEquals(0 to 0, repo.cachedChapterCount() to repo.catalogCacheCount())
        // After clearing, the chapter cache size must be zero bytes.
        assertEquals(0L, repo.cacheSizeBytes())
    }
}
