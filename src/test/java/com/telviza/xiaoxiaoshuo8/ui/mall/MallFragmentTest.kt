/*
 * Opens MainActivity on its mall tab, on a 360 by 800 dp screen. A BookSiteStub is started before
 * each test and its origin is passed in the book.origin property. Lists are read by walking the
 * RecyclerView's child rows for one view id. awaitHeader polls the main looper until the paragraph
 * rows show exactly one expected header. One test checks the home tab's books and the ranking
 * tab's numbered list. The other checks that the search button starts SearchActivity.
 */
package com.telviza.xiaoxiaoshuo8.ui.mall

import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telviza.xiaoxiaoshuo8.App
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.ui.MainActivity
import com.telviza.xiaoxiaoshuo8.ui.search.SearchActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import stubs.BookSiteStub

/** The mall tab, through MainActivity and AppContainer's BookRepository, against the book-site stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class MallFragmentTest {
    private lateinit var site: BookSiteStub

    @Before
    fun startSite() {
        site = BookSiteStub.start(0)
        System.setProperty("book.origin", site.origin())
    }

    @After
    fun stopSite() {
        // runCatching keeps a failing stop from skipping the property clear below and from hiding
        // the test's own failure.
        runCatching { site.stop() }
        System.clearProperty("book.origin")
    }

    private fun texts(list: RecyclerView, id: Int) =
        (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(id)?.text?.toString() }

    /** Idles the main looper until the list shows [header] (the load runs on an IO thread). */
    private fun awaitHeader(list: RecyclerView, header: String) {
        val end = System.currentTimeMillis() + 10_000
        // The loop ends after 10 seconds without failing; the assertion after it reports the
        // mismatch.
        while (texts(list, R.id.paragraph) != listOf(header) && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf(header), texts(list, R.id.paragraph))
    }

    @Test
    fun mallTabListsACategoryFromTheSite() {
        val app = RuntimeEnvironment.getApplication() as App
        val activity = Robolectric.buildActivity(MainActivity::class.java, MainActivity.intent(app, "mall")).setup().get()
        val root = activity.supportFragmentManager.findFragmentByTag("mall")!!.requireView()
        val list = root.findViewById<RecyclerView>(R.id.recycler)
        // The first tab is the site's home page: the hot books under their header, most visited first.
        awaitHeader(list, "热门推荐")
        assertEquals(listOf("星海归途", "山间修行录", "城市夜行者"), texts(list, R.id.title))

        // The ranking tab lists every book by visits, numbered.
        root.findViewById<LinearLayout>(R.id.tab_bar).getChildAt(7).performClick()
        awaitHeader(list, "总点击榜")
        assertEquals(listOf("星海归途", "山间修行录", "城市夜行者"), texts(list, R.id.title))
        // The rank column must number the three books 1 to 3, in the same order as the titles.
        assertEquals(listOf("1", "2", "3"), texts(list, R.id.rank))
    }

    @Test
    fun searchButtonOpensTheBookSearch() {
        val app = RuntimeEnvironment.getApplication() as App
        val activity = Robolectric.buildActivity(MainActivity::class.java, MainActivity.intent(app, "mall")).setup().get()
        val button = activity.supportFragmentManager.findFragmentByTag("mall")!!.requireView().findViewById<TextView>(R.id.btn_search)
        assertEquals("搜索书籍", button.text.toString())
        button.performClick()
        // Only the started intent's component class is compared; the search activity itself is
        // never built.
        assertEquals(SearchActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
