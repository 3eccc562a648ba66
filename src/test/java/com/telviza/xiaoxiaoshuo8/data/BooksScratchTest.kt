package com.telviza.xiaoxiaoshuo8.data

import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import com.telviza.xiaoxiaoshuo8.data.jieqi.JieqiApi
import com.telviza.xiaoxiaoshuo8.data.local.*
import com.telviza.xiaoxiaoshuo8.data.notification.*
import com.telviza.xiaoxiaoshuo8.net.OkHttpEngine
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.BookSiteStub

@RunWith(RobolectricTestRunner::class)
class BooksScratchTest {
    private lateinit var site: BookSiteStub
    private val app get() = RuntimeEnvironment.getApplication()
    private val repo by lazy {
        val http = OkHttpEngine(PrefsCookieStore(app, 0), File(app.cacheDir, "http"))
        val api = JieqiApi(http)
        val cc = ChapterCache(File(app.filesDir, "chapters"), 512L * 1024 * 1024)
        BookRepository(api, ShelfStore(app), ProgressStore(app), cc, ChapterCache(File(app.cacheDir, "chapters"), 64L * 1024 * 1024),
            CatalogCache(File(app.cacheDir, "catalogs"), 16L * 1024 * 1024), OfflineDownloadManager(api, cc, OfflineBookStore(app)), File(app.filesDir, "exports"))
    }
    private val bookUrl get() = site.origin() + "/1_1001/"
    @Before fun startSite() { site = BookSiteStub.start(0); System.setProperty("book.origin", site.origin()) }
    @After fun stopSite() { runCatching { site.stop() }; System.clearProperty("book.origin") }

    @Test
    fun sync() = runBlocking {
        var last = 0L
        val sent = ArrayList<List<BookUpdateEvent>>()
        val pub = NotificationPublisher(app, NotificationScope.BookUpdates)
        val updates = BookUpdateSync(repo.shelf, { last }, { last = it }, { true }, { events ->
            sent += events
            pub.prepareChildren(events, 1) { 7 }.forEach { pub.notify(7, NotificationCompat.Builder(app, "book_updates").setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(it.title).build()) }
            true
        }, repo::checkShelfUpdates)
        repo.addToShelf(repo.bookDetail(bookUrl))
        site.appendChapter("1001", "第四章 灯塔", "灯塔亮了。")
        assertEquals(1, updates.refreshManually().updatedCount)
        assertEquals(true to false, repo.shelf[bookUrl]!!.let { it.hasUpdate to it.pendingNotification })
        site.appendChapter("1001", "第五章 归来", "他回来了。")
        updates.runIfStale()
        assertEquals(4, repo.shelf[bookUrl]!!.knownChapterCount)
        assertFalse(updates.runScheduled())
        assertEquals(5 to false, repo.shelf[bookUrl]!!.let { it.knownChapterCount to it.pendingNotification })
        assertEquals(listOf("第五章 归来"), sent.flatten().map { it.latestChapterTitle })
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, posted.size)
        assertEquals(1, app.getSystemService(NotificationManager::class.java).activeNotifications.count { it.tag == "book_updates" })
        pub.cancelAll()
        assertEquals(0, app.getSystemService(NotificationManager::class.java).activeNotifications.size)
    }
}
