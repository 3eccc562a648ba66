/*
 * Drives the book screens under Robolectric against a BookSiteStub server that is started before
 * each test. Activities are built with their real intents, and waitFor polls until their
 * background work shows on screen. The shelf, progress and offline store are then read from the
 * application container. Teardown stops the server and clears book.origin, so a later test cannot
 * reach this test's port.
 */
package com.telviza.xiaoxiaoshuo8.ui

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import com.google.android.material.appbar.MaterialToolbar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telviza.xiaoxiaoshuo8.App
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.data.local.OfflineBook
import com.telviza.xiaoxiaoshuo8.ui.book.BookDetailActivity
import com.telviza.xiaoxiaoshuo8.ui.book.CatalogActivity
import com.telviza.xiaoxiaoshuo8.ui.book.CatalogRow
import com.telviza.xiaoxiaoshuo8.ui.book.ChapterAdapter
import com.telviza.xiaoxiaoshuo8.ui.book.OfflineBooksActivity
import com.telviza.xiaoxiaoshuo8.ui.mall.BookListAdapter
import com.telviza.xiaoxiaoshuo8.ui.mall.BookRow
import com.telviza.xiaoxiaoshuo8.ui.reader.ReaderActivity
import com.telviza.xiaoxiaoshuo8.ui.search.SearchActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.BookSiteStub

/** The book screens as the app opens them, against the book-site stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BookScreensTest {
    private lateinit var site: BookSiteStub
    /**
     * The repository and URL are read through getters because the site and its origin change with
     * each test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App
    private val repo get() = app.container.bookRepository
    private val bookUrl get() = site.origin() + "/1_1001/"

    @Before
    fun startSite() {
        site = BookSiteStub.start(0)
        System.setProperty("book.origin", site.origin())
    }

    @After
    fun stopSite() {
        // Some tests stop the site themselves, so an error from a second stop is ignored here.
        runCatching { site.stop() }
        System.clearProperty("book.origin")
    }

    @Test
    fun detailAddsTheBookToTheShelf() {
        val activity = Robolectric.buildActivity(BookDetailActivity::class.java, BookDetailActivity.intent(app, bookUrl, "")).setup().get()
        // The title appears once the detail has loaded from the site. The chapter count comes from
        // the same load.
        waitFor { activity.findViewById<TextView>(R.id.title).text.toString() == "星海归途" }
        assertEquals("共 3 章", activity.findViewById<TextView>(R.id.chapter_count).text.toString())
        activity.findViewById<android.view.View>(R.id.btn_shelf).performClick()
        waitFor { activity.findViewById<TextView>(R.id.shelf_label).text.toString() == app.getString(R.string.book_shelf_added) }
        // The shelf entry stores the 3 chapters that the detail reported.
        assertEquals(3, repo.shelf[bookUrl]?.knownChapterCount)
    }

    @Test
    fun downloadWithoutTheSiteShowsTheNetworkMessage() {
        val activity = Robolectric.buildActivity(BookDetailActivity::class.java, BookDetailActivity.intent(app, bookUrl, "")).setup().get()
        waitFor { activity.findViewById<TextView>(R.id.title).text.toString() == "星海归途" }
        // The detail has already loaded, so only the download meets the stopped site. The offline
        // record then ends in FAILED.
        site.stop()
        activity.findViewById<android.view.View>(R.id.btn_download).performClick()
        waitFor { app.container.offlineDownloads.store.get(bookUrl)?.state == OfflineBook.State.FAILED }
        val offline = Robolectric.buildActivity(OfflineBooksActivity::class.java, Intent(app, OfflineBooksActivity::class.java)).setup().get()
        val list = offline.findViewById<RecyclerView>(R.id.recycler)
        waitFor { list.adapter!!.itemCount == 1 }
        // A RecyclerView needs a measure and a layout before getChildAt(0) has a row; the offline
        // row's error text is then read from that row.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        assertEquals(app.getString(R.string.offline_error_network), list.getChildAt(0).findViewById<TextView>(R.id.book_error).text.toString())
    }

    @Test
    fun readerTurnsFromTheLastPageIntoTheNextChapter() {
        val intent = Intent(app, ReaderActivity::class.java)
            .putExtra("bookUrl", bookUrl).putExtra("bookTitle", "星海归途").putExtra("chapterUrl", bookUrl + "1.html")
        val activity = Robolectric.buildActivity(ReaderActivity::class.java, intent).setup().get()
        waitFor { activity.viewModel.ui.value.page != null }
        assertEquals("第一章 离港", activity.viewModel.ui.value.chapterTitle)
        // Chapter one fits on one page, so a tap on the right third goes on into chapter two.
        val page = activity.binding.pageView
        // DOWN and UP are sent at the same time at 90% of the width and half the height, which
        // makes a tap on the right third.
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            page.dispatchTouchEvent(MotionEvent.obtain(time, time, action, page.width * 0.9f, page.height / 2f, 0))
        }
        waitFor { activity.viewModel.ui.value.chapterTitle == "第二章 风暴" }
        // Turning into chapter 2 also saves it as the reading progress.
        assertEquals(bookUrl + "2.html", repo.progressOf(bookUrl)?.chapterUrl)
    }

    @Test
    fun catalogSearchOpensTheChapterOfACollapsedVolume() {
        val intent = Intent(app, CatalogActivity::class.java).putExtra("url", bookUrl).putExtra("title", "星海归途")
        val activity = Robolectric.buildActivity(CatalogActivity::class.java, intent).setup().get()
        val adapter = activity.findViewById<RecyclerView>(R.id.recycler).adapter as ChapterAdapter
        // Lists only chapter rows; volume header rows are left out.
        fun chapters() = adapter.currentList.filterIsInstance<CatalogRow.ChapterItem>().map { it.chapter.title }
        waitFor { chapters().isNotEmpty() }
        val toolbar = activity.findViewById<MaterialToolbar>(R.id.toolbar)
        // Collapsing every volume hides all chapter rows.
        toolbar.menu.performIdentifierAction(R.id.action_collapse, 0)
        waitFor { chapters().isEmpty() }
        toolbar.menu.performIdentifierAction(R.id.action_search, 0)
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        // Collects every EditText under the view, searching depth-first, so the dialog's only
        // input can be found without knowing its id.
        fun edits(view: View): List<EditText> = if (view is EditText) listOf(view)
            else (view as? ViewGroup)?.children?.flatMap { edits(it) }?.toList().orEmpty()
        edits(ask.window!!.decorView).single().setText("孤岛")
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A new dialog, the list of matches, replaces the search prompt. Its first item is then
        // clicked.
        waitFor { ShadowDialog.getLatestDialog() !== ask }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        // Opening the match must bring its chapter back into the list even though its volume was
        // collapsed.
        waitFor { "第三章 孤岛" in chapters() }
    }

    @Test
    fun searchFindsTheTitleAndOpensItsDetail() {
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val input = activity.findViewById<EditText>(R.id.search_input)
        input.setText("星海")
        // The IME search action starts the search as if the keyboard's search key had been
        // pressed.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val list = activity.findViewById<RecyclerView>(R.id.recycler)
        val adapter = list.adapter as BookListAdapter
        waitFor { adapter.currentList.isNotEmpty() }
        assertEquals(listOf("星海归途"), adapter.currentList.filterIsInstance<BookRow.Item>().map { it.book.title })
        // The query is also saved in the search history.
        assertEquals(listOf("星海"), activity.viewModel.history.value)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        // Tapping the first result must start BookDetailActivity with that book's URL in the url
        // extra.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(BookDetailActivity::class.java.name, next.component?.className)
        assertTrue(next.getStringExtra("url") == bookUrl)
    }
}
