package com.telviza.xiaoxiaoshuo8.ui.shelf

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telviza.xiaoxiaoshuo8.App
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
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
        runCatching { site.stop() }
        System.clearProperty("book.origin")
    }

    private fun shelfView(): android.view.View {
        val activity = Robolectric.buildActivity(MainActivity::class.java, MainActivity.intent(app, "shelf")).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentByTag("shelf")!!.requireView()
    }

    private fun texts(list: RecyclerView, id: Int) =
        (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(id)?.text?.toString() }

    @Test
    fun shelfTabListsTheBooksOnTheShelf() {
        runBlocking {
            repo.addToShelf(repo.bookDetail(site.origin() + "/2_2002/"))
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
        repo.shelf.applyUpdateCheck(updated.book, 4, "new", silent = true)
        val vm = ShelfViewModel(repo, app.container.appPrefs, app.container.bookUpdates)
        vm.onlyUpdates = true
        vm.emit()
        assertEquals(listOf("星海归途"), vm.state.value.contentOrNull!!.map { it.book.book.title })
        assertEquals(ShelfOverview(2, 1, true), vm.overview.value)
        // Reading the book clears its update flag, and with it the filter.
        repo.markRead(updated.book.url)
        vm.emit()
        assertEquals(2, vm.state.value.contentOrNull!!.size)
        assertEquals(ShelfOverview(2, 0, false), vm.overview.value)
    }
}
