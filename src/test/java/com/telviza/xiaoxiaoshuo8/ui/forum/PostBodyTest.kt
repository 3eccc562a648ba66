package com.telviza.xiaoxiaoshuo8.ui.forum

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.telviza.xiaoxiaoshuo8.App
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.ui.img.ImageViewerActivity
import java.time.Duration
import kotlinx.coroutines.runBlocking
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
import stubs.ForumStub

/** A thread's post bodies as the app renders them: quote cards, code, links and images, against the forum stand-in. */
@RunWith(RobolectricTestRunner::class)
class PostBodyTest {
    private lateinit var forum: ForumStub
    private val app get() = RuntimeEnvironment.getApplication() as App

    @Before
    fun startForum() {
        forum = ForumStub.start(0)
        System.setProperty("forum.origin", forum.origin())
    }

    @After
    fun stopForum() {
        forum.stop()
        System.clearProperty("forum.origin")
    }

    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun openThread(tid: String, pid: String = "") =
        Robolectric.buildActivity(ThreadActivity::class.java, ThreadActivity.intent(app, tid, "", pid)).setup().get()

    /** The laid-out post rows of [activity]'s list, by author. */
    private fun rows(activity: ThreadActivity): Map<String, View> {
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler)
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST))
        recycler.layout(0, 0, 1080, 8000)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .filter { it.findViewById<View>(R.id.author) != null }
            .associateBy { it.findViewById<TextView>(R.id.author).text.toString() }
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun quoteCard(row: View) = row.findViewById<LinearLayout>(R.id.quote_blocks).getChildAt(0) as PostQuoteView

    private fun login() = runBlocking {
        val repo = app.container.forumRepository
        val challenge = repo.loginChallenge()
        repo.login("alice", "alice123", challenge, forum.captcha(challenge.seccodeHash!!), "0", "")
    }

    @Test
    fun aQuotingPostShowsAQuoteCard() {
        val activity = openThread("2")
        waitFor { rows(activity).size == 3 }
        val row = rows(activity).getValue("admin")
        assertEquals(listOf("bob 发表于 2026-12-01 13:10", "同感，期待第四章。"), texts(quoteCard(row)))
        assertEquals(listOf("作者说下周更新。"), texts(row.findViewById(R.id.message_blocks)))
    }

    @Test
    fun tappingAQuoteFlashesTheQuotedFloorOnThisPage() {
        val activity = openThread("2")
        waitFor { rows(activity).size == 3 }
        quoteCard(rows(activity).getValue("admin")).performClick()
        var flashed = false
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            flashed = flashed || rows(activity)["bob"]?.background is ColorDrawable
        }
        assertTrue(flashed)
        assertEquals(1, activity.viewModel.state.value.contentOrNull!!.page)
    }

    @Test
    fun tappingAQuoteLoadsTheQuotedFloorOnAnotherPage() {
        repeat(8) { forum.reply("2", "3", "楼层 $it") }
        val pid = forum.reply("2", "3", "[quote]admin 发表于 2026-11-15 10:00\n有问题请在这里回复。[/quote]\n我也有问题。")
        val activity = openThread("3", pid)
        waitFor { activity.viewModel.state.value.contentOrNull?.page == 2 && rows(activity).isNotEmpty() }
        quoteCard(rows(activity).getValue("alice")).performClick()
        waitFor { activity.viewModel.state.value.contentOrNull?.page == 1 }
        assertEquals("5", activity.viewModel.scrollPid)
        waitFor { "admin" in rows(activity) }
    }

    @Test
    fun aCodeBlockShowsInACodeViewAndCopies() {
        val activity = openThread("4")
        waitFor { rows(activity).isNotEmpty() }
        val blocks = rows(activity).getValue("admin").findViewById<LinearLayout>(R.id.message_blocks)
        val code = (0 until blocks.childCount).map { blocks.getChildAt(it) }.filterIsInstance<PostCodeView>().single()
        assertEquals("val floor = 1\nprintln(floor)", code.findViewById<TextView>(R.id.code_text).text.toString())
        code.findViewById<View>(R.id.copy_code).performClick()
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("val floor = 1\nprintln(floor)", clip.getItemAt(0).text.toString())
    }

    @Test
    fun aThreadLinkOpensThatThreadAndAnOutsideLinkGoesToActionView() {
        val activity = openThread("4")
        waitFor { rows(activity).isNotEmpty() }
        val blocks = rows(activity).getValue("admin").findViewById<LinearLayout>(R.id.message_blocks)
        val text = (0 until blocks.childCount).map { blocks.getChildAt(it) }.filterIsInstance<PostTextView>()
            .single { it.text.contains("第三章读后感") }
        val spanned = text.text as Spanned
        fun click(label: String) = spanned.getSpans(0, spanned.length, SafeUrlSpan::class.java)
            .single { spanned.subSequence(spanned.getSpanStart(it), spanned.getSpanEnd(it)).toString() == label }.onClick(text)

        click("第三章读后感")
        val thread = shadowOf(activity).nextStartedActivity
        assertEquals(ThreadActivity::class.java.name, thread.component?.className)
        val other = Robolectric.buildActivity(ThreadActivity::class.java, thread).setup().get()
        waitFor { rows(other).size == 3 }
        assertEquals(setOf("alice", "bob", "admin"), rows(other).keys)

        click("作者主页")
        val outside = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("https://example.org/book", outside.dataString)
    }

    @Test
    fun tappingAPostImageOpensTheViewerThereAndSwipingShowsTheNext() {
        login()
        val activity = openThread("4")
        waitFor { rows(activity).isNotEmpty() }
        val images = rows(activity).getValue("admin").findViewById<LinearLayout>(R.id.images)
        assertEquals(2, images.childCount)
        (images.getChildAt(0) as ImageView).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ImageViewerActivity::class.java.name, started.component?.className)
        assertEquals(2, started.getStringArrayListExtra("urls")!!.size)

        val viewer = Robolectric.buildActivity(ImageViewerActivity::class.java, started).setup().get()
        val pager = viewer.findViewById<ViewPager2>(R.id.pager)
        assertEquals(0, pager.currentItem)
        pager.beginFakeDrag()
        pager.fakeDragBy(-pager.width * 0.6f)
        pager.endFakeDrag()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1, pager.currentItem)
        assertEquals("2 / 2", viewer.findViewById<TextView>(R.id.counter).text.toString())
    }
}
