/*
 * Opens the forum reading screens (board lists, thread pages, search, editor, login, message
 * centre and image viewer) in Robolectric against a ForumStub server started fresh for each test,
 * and checks what they show and which activities they start. Loads complete off the main thread,
 * so most tests poll with waitFor, which idles the main looper until a condition holds. List rows
 * exist only after the RecyclerView is measured and laid out by hand, which rowTexts and rows do
 * on every call. Tests that need a session log in through the app container's forumRepository, the
 * one the screens use, with the stub supplying the captcha answer. Each activity a screen starts
 * is captured from its shadow and then built with that intent, so navigation is followed one step
 * at a time.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.appbar.MaterialToolbar
import com.telviza.xiaoxiaoshuo8.App
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.net.ReqOptions
import com.telviza.xiaoxiaoshuo8.ui.base.UiState
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.RichBodyView
import com.telviza.xiaoxiaoshuo8.ui.img.ImageViewerActivity
import com.telviza.xiaoxiaoshuo8.ui.img.normalizeImageUrl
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.ForumStub

/** The forum reading screens as the app opens them, against the forum stand-in. */
@RunWith(RobolectricTestRunner::class)
class ForumReadingScreensTest {
    private lateinit var forum: ForumStub
    /**
     * This getter reads the application on each access rather than caching it, because Robolectric
     * creates a new application for each test.
     */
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

    /** Runs the main looper until [done] holds (loads finish on other threads). */
    private fun waitFor(done: () -> Boolean) {
        // Inside this class, this member takes precedence over the package-level waitFor, so these
        // tests get a 15-second deadline instead of 5.
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The texts of the laid-out rows of [activity]'s list. */
    private fun rowTexts(activity: Activity, id: Int = R.id.subject): List<String> {
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler)
        // The recycler is measured unconstrained and laid out at 1080 by 4000, so it binds as many
        // rows as fit. Rows that lack a view with the given id are skipped by mapNotNull.
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1080, 4000)
        return (0 until recycler.childCount).mapNotNull { recycler.getChildAt(it).findViewById<TextView>(id)?.text?.toString() }
    }

    @Test
    fun boardShowsItsThreads() {
        val activity = Robolectric.buildActivity(ThreadListActivity::class.java, threadListIntent(app, "2", "小说讨论")).setup().get()
        waitFor { rowTexts(activity).isNotEmpty() }
        // The order matters: the pinned thread comes first.
        assertEquals(listOf("【置顶】讨论区版规", "《星海归途》第三章读后感"), rowTexts(activity))
    }

    @Test
    fun aFailedRefreshToastsOnceAndNotAgainWhenTheBoardComesBack() {
        val controller = Robolectric.buildActivity(ThreadListActivity::class.java, threadListIntent(app, "2", "小说讨论")).setup()
        waitFor { rowTexts(controller.get()).isNotEmpty() }
        // Stopping the server makes the next refresh fail. The pause-to-resume cycle that follows
        // re-attaches the screen's observers. A count still at 1 afterwards shows the failure is
        // shown once and not replayed.
        forum.stop()
        ViewModelProvider(controller.get())[ThreadListViewModel::class.java].refresh()
        waitFor { ShadowToast.shownToastCount() == 1 }
        controller.pause().stop().restart().start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, ShadowToast.shownToastCount())
    }

    /**
     * Logs in through the same repository the screens read, so every screen built afterwards is
     * logged in.
     */
    private fun logIn() = runBlocking {
        val repo = app.container.forumRepository
        val challenge = repo.loginChallenge()
        repo.login("alice", "alice123", challenge, forum.captcha(challenge.seccodeHash!!), "", "")
    }

    private fun board(fid: String, name: String): ThreadListActivity {
        val board = Robolectric.buildActivity(ThreadListActivity::class.java, threadListIntent(app, fid, name)).setup().get()
        waitFor { rowTexts(board).isNotEmpty() }
        return board
    }

    private fun menu(activity: Activity, id: Int) =
        activity.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)

    @Test
    fun searchWithinABoard() {
        logIn()
        val board = board("2", "小说讨论")
        // The search action in the toolbar is a TextView with that id, so its label can be read
        // and clicked directly.
        val action = board.findViewById<MaterialToolbar>(R.id.toolbar).findViewById<TextView>(R.id.action_search)
        assertEquals("搜索本版帖子", action.text.toString())
        action.performClick()
        // nextStartedActivity takes the intent the click queued. Building ForumListActivity with
        // it opens the search screen the way the app would.
        val search = Robolectric.buildActivity(ForumListActivity::class.java, shadowOf(board).nextStartedActivity).setup().get()
        assertEquals("搜索本版帖子", search.findViewById<TextView>(R.id.discovery_title).text.toString())
        fun searchFor(word: String) {
            search.findViewById<EditText>(R.id.input).setText(word)
            search.findViewById<View>(R.id.search_button).performClick()
            // Waits until the search leaves Loading, whether it ends in result rows or an
            // empty-result message.
            waitFor { search.viewModel.state.value !is UiState.Loading }
        }
        searchFor("第三章")
        assertEquals(listOf("《星海归途》第三章读后感"), rowTexts(search, R.id.primary))
        // 意见反馈专帖 stands in the other board.
        searchFor("反馈")
        assertEquals("没有找到与“反馈”相关的帖子", search.findViewById<TextView>(R.id.state_message).text.toString())
    }

    @Test
    fun newThreadFromABoard() {
        val board = board("3", "站务公告")
        menu(board, R.id.action_new_thread)
        // Logged out, the login screen comes first; the editor opens once it reports a login.
        val login = shadowOf(board).nextStartedActivityForResult
        assertEquals(ForumLoginActivity::class.java.name, login.intent.component!!.className)
        // The session must exist before the result is delivered, because the board goes straight
        // on to the editor.
        logIn()
        shadowOf(board).receiveResult(login.intent, Activity.RESULT_OK, null)
        val editorIntent = shadowOf(board).nextStartedActivityForResult.intent
        val editor = Robolectric.buildActivity(PostEditorActivity::class.java, editorIntent).setup().get()
        // The test treats the format button becoming enabled as the editor being ready for input.
        waitFor { editor.findViewById<View>(R.id.btn_format).isEnabled }
        val body = editor.findViewById<RichBodyView>(R.id.message)
        body.setText("版块里发的新帖")
        body.requestFocus()
        editor.findViewById<View>(R.id.btn_submit).performClick()
        // A missing subject is rejected with this message, and the editor stays open.
        assertEquals("请输入标题", editor.findViewById<TextView>(R.id.error_text).text.toString())
        editor.findViewById<EditText>(R.id.subject).setText("从版块发的帖")
        body.requestFocus()
        editor.findViewById<View>(R.id.btn_submit).performClick()
        waitFor { editor.isFinishing }
        // The editor's result is passed back by hand. The board is then expected to reload and
        // show the new thread next to the thread it already listed.
        shadowOf(board).receiveResult(editorIntent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        waitFor { "从版块发的帖" in rowTexts(board) }
        assertTrue(rowTexts(board).contains("意见反馈专帖"))
    }

    @Test
    fun threadShowsItsPosts() {
        val activity = Robolectric.buildActivity(ThreadActivity::class.java, ThreadActivity.intent(app, "2", "")).setup().get()
        waitFor { rowTexts(activity, R.id.author).size == 3 }
        assertEquals(listOf("alice", "bob", "admin"), rowTexts(activity, R.id.author))
    }

    private fun openThread(tid: String, pid: String = "") =
        Robolectric.buildActivity(ThreadActivity::class.java, ThreadActivity.intent(app, tid, "", pid)).setup().get()

    /** The laid-out post rows of [activity]'s list, by author. */
    private fun rows(activity: ThreadActivity): Map<String, View> {
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler)
        // The recycler is measured at an exact 1080 width and at most 8000 height, so the text in
        // each row wraps at a real width. Because the map is keyed by author, a second post by the
        // same author replaces the first.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST))
        recycler.layout(0, 0, 1080, 8000)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .filter { it.findViewById<View>(R.id.author) != null }
            .associateBy { it.findViewById<TextView>(R.id.author).text.toString() }
    }

    /** The views of [row]'s message blocks. */
    private fun blocks(row: View): List<View> = row.findViewById<LinearLayout>(R.id.message_blocks).let { b -> (0 until b.childCount).map(b::getChildAt) }

    /**
     * Collects the text of every TextView under the view, depth first and in child order.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Takes the first child of quote_blocks as the card. For a post with no quote, getChildAt
     * returns null and the cast throws.
     */
    private fun quoteCard(row: View) = row.findViewById<LinearLayout>(R.id.quote_blocks).getChildAt(0) as PostQuoteView

    @Test
    fun aQuotingPostShowsAQuoteCard() {
        val activity = openThread("2")
        waitFor { rows(activity).size == 3 }
        val row = rows(activity).getValue("admin")
        assertEquals(listOf("bob 发表于 2026-12-01 13:10", "同感，期待第四章。"), texts(quoteCard(row)))
        assertEquals(listOf("作者说下周更新。"), texts(row.findViewById(R.id.message_blocks)))
    }

    @Test
    fun tappingAQuoteGoesToTheQuotedFloor() {
        /** Taps [author]'s quote card; gives the pids the list then flashes. */
        fun tapQuote(activity: ThreadActivity, author: String): List<String> {
            val flashed = mutableListOf<String>()
            // The observer is registered before the tap, so no flash is missed. It records the pid
            // of each item changed with FLASH_PAYLOAD, which marks the post the list jumped to.
            activity.adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
                    if (payload === PostAdapter.FLASH_PAYLOAD) flashed += activity.adapter.currentList[positionStart].post.pid
                }
            })
            quoteCard(rows(activity).getValue(author)).performClick()
            waitFor { flashed.isNotEmpty() }
            return flashed
        }
        // bob's floor, on the same page.
        val samePage = openThread("2")
        waitFor { rows(samePage).size == 3 }
        assertEquals(listOf("3"), tapQuote(samePage, "admin"))
        // Floor 1, from floor 11 on page 2.
        repeat(8) { forum.reply("2", "3", "楼层 $it") }
        val pid = forum.reply("2", "3", "[quote]admin 发表于 2026-11-15 10:00\n有问题请在这里回复。[/quote]\n我也有问题。")
        val otherPage = openThread("3", pid)
        waitFor { otherPage.viewModel.state.value.contentOrNull?.page == 2 && rows(otherPage).isNotEmpty() }
        assertEquals(listOf("5"), tapQuote(otherPage, "alice"))
        assertEquals(1, otherPage.viewModel.state.value.contentOrNull!!.page)
    }

    @Test
    fun aCodeBlockShowsInACodeViewAndCopies() {
        val activity = openThread("4")
        waitFor { rows(activity).isNotEmpty() }
        // single() fails if the post has no code block or more than one.
        val code = blocks(rows(activity).getValue("admin")).filterIsInstance<PostCodeView>().single()
        assertEquals("val floor = 1\nprintln(floor)", code.findViewById<TextView>(R.id.code_text).text.toString())
        code.findViewById<View>(R.id.copy_code).performClick()
        // The copy button puts the code text as the first item of the primary clip, with its line
        // breaks kept.
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("val floor = 1\nprintln(floor)", clip.getItemAt(0).text.toString())
    }

    @Test
    fun aThreadLinkOpensThatThreadAndAnOutsideLinkGoesToActionView() {
        val activity = openThread("4")
        waitFor { rows(activity).isNotEmpty() }
        val text = blocks(rows(activity).getValue("admin")).filterIsInstance<PostTextView>().single { it.text.contains("第三章读后感") }
        val spanned = text.text as Spanned
        // Finds the one SafeUrlSpan whose covered text equals the label and calls its onClick, as
        // a tap would. single() throws if no span matches or more than one does.
        fun click(label: String) = spanned.getSpans(0, spanned.length, SafeUrlSpan::class.java)
            .single { spanned.subSequence(spanned.getSpanStart(it), spanned.getSpanEnd(it)).toString() == label }.onClick(text)

        click("第三章读后感")
        val thread = shadowOf(activity).nextStartedActivity
        assertEquals(ThreadActivity::class.java.name, thread.component?.className)
        // The started intent is built into a new activity to prove it loads that thread's three
        // posts.
        val other = Robolectric.buildActivity(ThreadActivity::class.java, thread).setup().get()
        waitFor { rows(other).size == 3 }
        assertEquals(setOf("alice", "bob", "admin"), rows(other).keys)

        click("作者主页")
        val outside = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("https://example.org/book", outside.dataString)
    }

    /** Logs in and opens thread 4; returns it and the images of admin's post there. */
    private fun postImages(): Pair<ThreadActivity, LinearLayout> {
        logIn()
        val activity = openThread("4")
        waitFor { rows(activity).isNotEmpty() }
        // The images container holds one view per image in the post, and the tests tap these
        // children by index.
        return activity to rows(activity).getValue("admin").findViewById(R.id.images)
    }

    @Test
    fun tappingAPostImageOpensTheViewerThereAndSwipingShowsTheNext() {
        val (activity, images) = postImages()
        assertEquals(2, images.childCount)
        images.getChildAt(0).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ImageViewerActivity::class.java.name, started.component?.className)
        // The viewer receives the URLs of all the post's images, not only the one that was tapped.
        assertEquals(2, started.getStringArrayListExtra("urls")!!.size)

        val viewer = Robolectric.buildActivity(ImageViewerActivity::class.java, started).setup().get()
        val pager = viewer.findViewById<ViewPager2>(R.id.pager)
        assertEquals(0, pager.currentItem)
        // A fake drag to the left by 60 percent of the width passes the halfway point, so the
        // pager settles on the next page. Idling for one second lets the settle finish.
        pager.beginFakeDrag()
        pager.fakeDragBy(-pager.width * 0.6f)
        pager.endFakeDrag()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1, pager.currentItem)
        assertEquals("2 / 2", viewer.findViewById<TextView>(R.id.counter).text.toString())

        images.getChildAt(1).performClick()
        // Tapping the second image opens the viewer already on it, and the counter is 1-based.
        val second = Robolectric.buildActivity(ImageViewerActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals("2 / 2", second.findViewById<TextView>(R.id.counter).text.toString())
    }

    @Test
    fun viewerBarSavesAndClosesByItsWords() {
        val (activity, images) = postImages()
        images.getChildAt(0).performClick()
        val started = shadowOf(activity).nextStartedActivity
        val viewer = Robolectric.buildActivity(ImageViewerActivity::class.java, started).setup().get()
        val save = viewer.findViewById<TextView>(R.id.save)
        val close = viewer.findViewById<TextView>(R.id.close)
        assertEquals(listOf("保存图片", "关闭"), listOf(save.text.toString(), close.text.toString()))
        val enabledColor = save.currentTextColor
        save.isEnabled = false
        // The text colour must differ when the button is disabled, so the disabled state is
        // visible.
        assertTrue(save.currentTextColor != enabledColor)
        save.isEnabled = true
        val url = normalizeImageUrl(started.getStringArrayListExtra("urls")!![0])
        // Waits until the loader's cache holds the first image under its normalized URL before
        // Save is pressed.
        waitFor { runBlocking { app.container.imageLoader.cachedFile(url) } != null }
        save.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast())
        close.performClick()
        assertTrue(viewer.isFinishing)
    }

    /** The thread's images come from the stand-in: the post's thumbnail and its author's avatar show its pixels. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun threadShowsTheStandInsThumbnailAndAvatar() {
        val repo = app.container.forumRepository
        runBlocking {
            val challenge = repo.loginChallenge()
            repo.login("alice", "alice123", challenge, forum.captcha(challenge.seccodeHash!!), "", "")
        }
        val activity = Robolectric.buildActivity(ThreadActivity::class.java, ThreadActivity.intent(app, "2", "")).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler)
        // The safe casts return null for a view that is missing or not yet loaded, instead of
        // throwing, so the polling condition can simply be retried.
        fun bitmapOf(view: View?) = ((view as? ImageView)?.drawable as? BitmapDrawable)?.bitmap
        fun aliceRow() = (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.author)?.text?.toString() == "alice" }
        // The letter avatar a failed load falls back to is 120 px; the stand-in's is 48.
        waitFor {
            rowTexts(activity, R.id.author).isNotEmpty() &&
                bitmapOf(aliceRow()?.findViewById<LinearLayout>(R.id.images)?.getChildAt(0)) != null &&
                bitmapOf(aliceRow()?.findViewById(R.id.avatar))?.width == 48
        }
        // The stand-in's own bytes, fetched in the app's session, decoded.
        fun served(url: String) = app.container.http.get(url, ReqOptions()).body.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        val thumb = bitmapOf(aliceRow()!!.findViewById<LinearLayout>(R.id.images).getChildAt(0))!!
        // Only the top-left pixel is compared between the decoded server image and the shown
        // thumbnail. The avatar check below does the same.
        assertEquals(served("${forum.origin()}/forum.php?mod=attachment&aid=11").getPixel(0, 0), thumb.getPixel(0, 0))
        val avatar = bitmapOf(aliceRow()!!.findViewById(R.id.avatar))!!
        assertEquals(served("${forum.origin()}/uc_server/avatar.php?uid=2&size=middle").getPixel(0, 0), avatar.getPixel(0, 0))
    }

    @Test
    fun loginScreenLogsInWithTheCaptcha() {
        // The session cookie first, so that the screen's parallel first requests share one formhash.
        runBlocking { app.container.forumRepository.forumIndex() }
        val controller = Robolectric.buildActivity(ForumLoginActivity::class.java).setup()
        val activity = controller.get()
        // setImageBitmap(null) leaves a BitmapDrawable without a bitmap: wait for the captcha's pixels.
        waitFor { (activity.findViewById<android.widget.ImageView>(R.id.captcha_img).drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap != null }
        activity.findViewById<TextView>(R.id.username).text = "alice"
        activity.findViewById<TextView>(R.id.password).text = "alice123"
        // The code shown for this challenge: other apps of earlier tests may ask the stand-in for new ones.
        val hash = androidx.lifecycle.ViewModelProvider(activity)[LoginViewModel::class.java].challenge.value!!.seccodeHash!!
        // Enters the code the stub expects for the challenge the screen is actually showing.
        activity.findViewById<TextView>(R.id.captcha).text = forum.captcha(hash)
        activity.findViewById<View>(R.id.btn_login).performClick()
        // A successful login finishes the screen with RESULT_OK and leaves the repository's
        // account with uid "2".
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("2", app.container.forumRepository.account.value.uid)
    }

    @Test
    fun messageCentreShowsConversationsAndNotices() {
        val repo = app.container.forumRepository
        runBlocking {
            val challenge = repo.loginChallenge()
            repo.login("alice", "alice123", challenge, forum.captcha(challenge.seccodeHash!!), "0", "")
        }
        val activity = Robolectric.buildActivity(MessageCenterActivity::class.java, ForumListActivity.notificationCenterIntent(app)).setup().get()
        // The wait needs at least two rows, a conversation and a notice. The first row is a
        // conversation, and some row holds the reply notice.
        waitFor { rowTexts(activity, R.id.primary).size >= 2 }
        val rows = rowTexts(activity, R.id.primary)
        assertEquals("bob", rows.first())
        assertTrue(rows.any { it.contains("回复了您的帖子") })
    }
}
