/*
 * Drives MainActivity under Robolectric, opened on its forum tab. A ForumStub server is started
 * before each test and stopped after it. Loads finish off the main thread and post back to it, so
 * both tests poll the main looper with short sleeps until the expected state arrives. One test
 * lays out the tab's list and checks the texts its rows show. The other logs in through the app
 * container's forum repository, then follows the tab's search button into ForumListActivity. There
 * it checks the result, empty, cleared and rate-limited states of a whole-forum search.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.ui.MainActivity
import com.telviza.xiaoxiaoshuo8.ui.base.UiState
import com.telviza.xiaoxiaoshuo8.ui.base.container
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.ForumStub

/** The forum tab, as MainActivity shows it, against the forum stand-in. */
@RunWith(RobolectricTestRunner::class)
class ForumTabTest {
    private lateinit var stub: ForumStub

    @Before
    fun start() {
        stub = ForumStub.start(0)
        // The origin is only known once the stub is running, so the property is set after start
        // and before any test builds an activity.
        System.setProperty("forum.origin", stub.origin())
    }

    @After
    fun stop() {
        stub.stop()
        // System properties last for the whole JVM, so clearing this one keeps a stopped stub's
        // origin away from the next test.
        System.clearProperty("forum.origin")
    }

    /** All TextView texts under [view], depth first. */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun forumTabShowsAnnouncementsAndBoards() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, MainActivity.intent(RuntimeEnvironment.getApplication(), "forum"))
            .setup().get()
        val recycler = activity.supportFragmentManager.findFragmentByTag("forum")!!.requireView().findViewById<RecyclerView>(R.id.recycler)
        val deadline = System.currentTimeMillis() + 10_000
        // The loop ends after 10 seconds without failing on its own. A timeout therefore shows up
        // as the item count assertion below failing with 0.
        while ((recycler.adapter?.itemCount ?: 0) == 0 && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        // Carousel, the section header, then its two boards.
        assertEquals(4, recycler.adapter!!.itemCount)
        // An exact 720 by 1280 measure and layout makes the RecyclerView create and bind views for
        // its items. The texts helper only sees views that exist, so it needs this step first.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 720, 1280)
        val shown = texts(recycler)
        for (text in listOf("论坛开放注册", "综合区", "小说讨论", "站务公告")) assertTrue("$text in $shown", text in shown)
    }

    @Test
    fun searchTheWholeForumFromTheTab() {
        val app = RuntimeEnvironment.getApplication()
        val repo = app.container().forumRepository
        runBlocking {
            val challenge = repo.loginChallenge()
            // Logs in before the activity is built. The captcha answer is asked from the stub for
            // the challenge's seccode hash, which must be present or the `!!` throws.
            repo.login("alice", "alice123", challenge, stub.captcha(challenge.seccodeHash!!), "", "")
        }
        val main = Robolectric.buildActivity(MainActivity::class.java, MainActivity.intent(app, "forum")).setup().get()
        val button = main.supportFragmentManager.findFragmentByTag("forum")!!.requireView().findViewById<TextView>(R.id.btn_search)
        assertEquals("搜索论坛", button.text.toString())
        button.performClick()
        // The click only records the intent in the shadow; building ForumListActivity from that
        // intent is what actually opens the search screen.
        val search = Robolectric.buildActivity(ForumListActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals("搜索全站帖子", search.findViewById<TextView>(R.id.discovery_title).text.toString())
        val input = search.findViewById<EditText>(R.id.input)
        val message = search.findViewById<TextView>(R.id.state_message)
        fun searchFor(word: String) {
            input.setText(word)
            search.findViewById<View>(R.id.search_button).performClick()
            val deadline = System.currentTimeMillis() + 10_000
            // Waits only while the view model is in Loading, for at most 10 seconds per search.
            while (search.viewModel.state.value is UiState.Loading && System.currentTimeMillis() < deadline) {
                ShadowLooper.idleMainLooper()
                Thread.sleep(20)
            }
            // A last idle lets the UI collect the final state, so the views read below show the
            // finished search rather than the loading one.
            ShadowLooper.idleMainLooper()
        }

        searchFor("读后感")
        assertEquals("“读后感”共 1 条结果", search.findViewById<TextView>(R.id.result_summary).text.toString())
        val recycler = search.findViewById<RecyclerView>(R.id.recycler)
        // A measure spec of 0 is UNSPECIFIED with size 0, so the list may take whatever height its
        // rows need before the layout at 720 by 1280.
        recycler.measure(0, 0)
        recycler.layout(0, 0, 720, 1280)
        // Each laid-out child's primary text is collected in order, so the list must hold exactly
        // the one matching thread.
        assertEquals(listOf("《星海归途》第三章读后感"), (0 until recycler.childCount).map { recycler.getChildAt(it).findViewById<TextView>(R.id.primary).text.toString() })
        searchFor("不存在的词")
        assertEquals("没有找到与“不存在的词”相关的帖子", message.text.toString())
        // Clearing the field resets the search to the discovery text, with nothing to submit.
        input.setText("")
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.discovery).visibility)
        assertEquals(View.GONE, recycler.visibility)
        assertFalse(search.findViewById<View>(R.id.search_button).isEnabled)
        // With the stub's interval raised to 60 seconds, the next search is answered with the
        // too-frequent message. Only the message's prefix is compared.
        stub.searchIntervalSeconds = 60
        searchFor("版规")
        assertTrue(message.text.toString(), message.text.startsWith("搜索太频繁，请 "))
    }
}
