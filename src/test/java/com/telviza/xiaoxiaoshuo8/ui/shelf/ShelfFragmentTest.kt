/*
 * Robolectric tests of the shelf tab and ShelfViewModel, using the app container's BookRepository
 * against BookSiteStub, reached through the book.origin property. Books go onto the shelf through
 * bookDetail and addToShelf before the tab is built. One test reads row texts from the
 * RecyclerView, and another checks the only-updates filter. A third follows a book from its shelf
 * row to the catalog and the reader, using the intents each screen starts, and then reads the
 * progress saved in shared preferences.
 */
package com.telviza.xiaoxiaoshuo8.ui.shelf

import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.telviza.xiaoxiaoshuo8.App
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.ui.MainActivity
import com.telviza.xiaoxiaoshuo8.ui.book.CatalogActivity
import com.telviza.xiaoxiaoshuo8.ui.reader.ReaderActivity
import com.telviza.xiaoxiaoshuo8.ui.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.BookSiteStub

/** The shelf tab, through MainActivity and AppContainer's BookRepository, against the book-site stand-in. */
@RunWith(RobolectricTestRunner::class)
class ShelfFragmentTest {
    private lateinit var site: BookSiteStub
    private val app get() = RuntimeEnvironment.getApplication() as App
    private val repo get() = app.container.bookRepository

    @Before
    fun startSite() {
        site = BookSiteStub.start(0)
        System.setProperty("book.origin", site.origin())
    }

    @After
    fun stopSite() {
        // runCatching keeps a failing stop from replacing the test's own failure.
        runCatching { site.stop() }
        System.clearProperty("book.origin")
    }

    private fun shelfView(): android.view.View {
        val activity = Robolectric.buildActivity(MainActivity::class.java, MainActivity.intent(app, "shelf")).setup().get()
        // Idling lets the shelf list bind before the view is read.
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentByTag("shelf")!!.requireView()
    }

    private fun texts(list: RecyclerView, id: Int) =
        (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(id)?.text?.toString() }

    @Test
    fun shelfTabListsTheBooksOnTheShelf() {
        runBlocking {
            repo.addToShelf(repo.bookDetail(site.origin() + "/2_2002/"))
            // The 5 ms pause gives the second book a later time, which sets the order asserted
            // below.
            Thread.sleep(5)
            repo.addToShelf(repo.bookDetail(site.origin() + "/1_1001/"))
        }
        val list = shelfView().findViewById<RecyclerView>(R.id.recycler)
        // Most recently read (here: added) first, under the header that counts them.
        assertEquals(listOf("共 2 本"), texts(list, R.id.book_count))
        assertEquals(listOf("星海归途", "山间修行录"), texts(list, R.id.title))
        assertEquals(listOf("尚未阅读", "尚未阅读"), texts(list, R.id.progress_text))
    }

    @Test
    fun onlyUpdatesFilterClearsOnceNoBookHasAnUpdate() {
        runBlocking {
            repo.addToShelf(repo.bookDetail(site.origin() + "/1_1001/"))
            repo.addToShelf(repo.bookDetail(site.origin() + "/2_2002/"))
        }
        val updated = repo.shelf.value.first { it.book.title == "星海归途" }
        // Only one book gets an update, so the filter should keep just that one.
        repo.shelf.applyUpdateCheck(updated.book, 4, "new", silent = true)
        val vm = ShelfViewModel(repo, app.container.appPrefs, app.container.bookUpdates)
        // The filter is set directly and emit() republishes, with no fragment involved.
        vm.onlyUpdates = true
        vm.emit()
        assertEquals(listOf("星海归途"), vm.state.value.contentOrNull!!.map { it.book.book.title })
        // With the update, the overview is (2, 1, true); once the book is read it must become (2,
        // 0, false), and both books are listed again.
        assertEquals(ShelfOverview(2, 1, true), vm.overview.value)
        // Reading the book clears its update flag, and with it the filter.
        repo.markRead(updated.book.url)
        vm.emit()
        assertEquals(2, vm.state.value.contentOrNull!!.size)
        assertEquals(ShelfOverview(2, 0, false), vm.overview.value)
    }

    private fun RecyclerView.rowWith(id: Int, text: String): android.view.View {
        // A fixed 1000 by 2000 layout makes the list create its rows before they are searched.
        measure(0, 0)
        layout(0, 0, 1000, 2000)
        // first throws if no row shows that text, which fails the test at once.
        return (0 until childCount).map { getChildAt(it) }.first { it.findViewById<TextView>(id)?.text?.toString() == text }
    }

    @Test
    fun bookOpenedFromTheShelfKeepsItsTitleInCatalogReaderAndProgress() {
        val bookUrl = site.origin() + "/1_1001/"
        runBlocking { repo.addToShelf(repo.bookDetail(bookUrl)) }
        val shelf = shelfView()
        shelf.findViewById<RecyclerView>(R.id.recycler).rowWith(R.id.title, "星海归途").performClick()
        // The catalog is built from the intent that the shelf row click started.
        val catalog = Robolectric.buildActivity(CatalogActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals("星海归途", catalog.findViewById<Toolbar>(R.id.toolbar).title.toString())
        val chapters = catalog.findViewById<RecyclerView>(R.id.recycler)
        waitFor { chapters.adapter!!.itemCount > 0 }
        chapters.rowWith(R.id.chapter_title, "第一章 离港").performClick()
        val reader = Robolectric.buildActivity(ReaderActivity::class.java, shadowOf(catalog).nextStartedActivity).setup()
        waitFor { reader.get().viewModel.ui.value.chapterTitle.isNotEmpty() }
        // The reader header joins the book title and the chapter title with " · ".
        assertEquals("星海归途 · 第一章 离港", reader.get().binding.bookTitle.text.toString())
        // Pausing the reader writes the progress at once.
        reader.pause()
        val saved = app.getSharedPreferences("reading_progress", Context.MODE_PRIVATE)
        // Progress is stored as JSON under the key map, keyed by book URL; the wait lasts until
        // this book's entry appears.
        waitFor { saved.getString("map", null)?.let { JSONObject(it).optJSONObject(bookUrl) } != null }
        assertEquals("星海归途", JSONObject(saved.getString("map", null)!!).getJSONObject(bookUrl).getString("bookTitle"))
    }
}
