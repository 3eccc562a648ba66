package com.telviza.xiaoxiaoshuo8.ui.forum

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import stubs.ForumStub

/** The forum tab, as MainActivity shows it, against the forum stand-in. */
@RunWith(RobolectricTestRunner::class)
class ForumTabTest {
    private lateinit var stub: ForumStub

    @Before
    fun start() {
        stub = ForumStub.start(0)
        System.setProperty("forum.origin", stub.origin())
    }

    @After
    fun stop() {
        stub.stop()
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
        while ((recycler.adapter?.itemCount ?: 0) == 0 && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        // Carousel, the section header, then its two boards.
        assertEquals(4, recycler.adapter!!.itemCount)
        recycler.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 720, 1280)
        val shown = texts(recycler)
        for (text in listOf("论坛开放注册", "综合区", "小说讨论", "站务公告")) assertTrue("$text in $shown", text in shown)
    }
}
