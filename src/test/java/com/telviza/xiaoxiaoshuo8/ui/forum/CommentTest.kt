/*
 * Posts a comment on a post in thread 2 against a fresh ForumStub and then reads the thread back
 * to confirm the server stored it. The first test drives ThreadViewModel directly. It logs in
 * through the repository with the stub's captcha answer, sets an open CommentState, submits, and
 * idles the main looper until the phase leaves Submitting. The second test goes through
 * ThreadActivity. It waits for the target row to be laid out and opens the comment sheet from that
 * row. It then pushes a BBCode draft into the view model and checks both what the sheet's
 * RichBodyView renders and what the server keeps.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.ui.base.container
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.RichBodyView
import com.telviza.xiaoxiaoshuo8.data.forumRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ForumStub

/** A comment (点评) on a post through the thread's view model, against the forum stand-in. */
@RunWith(RobolectricTestRunner::class)
class CommentTest {
    private val stub = ForumStub.start(0)

    @After
    fun stop() = stub.stop()

    @Test
    fun commentOnAPostAddsAComment() {
        // The property must be set before forumRepository() is called, so that the repository
        // built here points at this stub's origin.
        System.setProperty("forum.origin", stub.origin())
        val repo = forumRepository()
        runBlocking {
            val challenge = repo.loginChallenge()
            // stub.captcha gives the code the stub expects for this challenge's hash, so login
            // succeeds without reading the captcha image.
            repo.login("alice", "alice123", challenge, stub.captcha(challenge.seccodeHash!!), "", "")
        }
        val vm = ThreadViewModel(repo, "2", "")
        vm.setCommentState(CommentState(CommentTarget("3", "bob", "2"), "说得对", open = true))
        vm.submitComment()
        // Each pass idles the main looper so queued work there can move the phase on. The
        // 10-second deadline turns a hang into a failure instead of an endless loop.
        val deadline = System.currentTimeMillis() + 10_000
        while (vm.commentState.value.phase == CommentPhase.Submitting) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(CommentPhase.Idle, vm.commentState.value.phase)
        // Index 1 is the second post on page 1, the one with pid "3" that the CommentTarget names.
        // Its existing "+1" comment must come before the new one.
        val comments = runBlocking { repo.thread("2", 1, 0, null).posts[1].comments }
        assertEquals(listOf("+1", "说得对"), comments.map { it.message })
    }

    @Test
    fun commentSheetKeepsTheDraftsAllowedTags() {
        System.setProperty("forum.origin", stub.origin())
        val app = RuntimeEnvironment.getApplication()
        // This is the app container's repository, not a new one, so logging in here also logs in
        // the ThreadActivity built below.
        val repo = app.container().forumRepository
        runBlocking {
            val challenge = repo.loginChallenge()
            repo.login("alice", "alice123", challenge, stub.captcha(challenge.seccodeHash!!), "", "")
        }
        val thread = Robolectric.buildActivity(ThreadActivity::class.java, ThreadActivity.intent(app, "2", "")).setup().get()
        val recycler = thread.findViewById<RecyclerView>(R.id.recycler)
        val deadline = System.currentTimeMillis() + 10_000
        fun bobsRow() = (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.author)?.text?.toString() == "bob" }
        // Rows appear only after the load finishes and the recycler is measured and laid out. Each
        // pass therefore lays it out at 1080 by 4000 until the target author's row exists.
        while (bobsRow() == null) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            recycler.measure(0, 0)
            recycler.layout(0, 0, 1080, 4000)
            Thread.sleep(10)
        }
        bobsRow()!!.findViewById<View>(R.id.btn_comment).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = ShadowDialog.getLatestDialog()
        // The draft is set through the view model instead of being typed, so the test checks that
        // the sheet renders state pushed into it.
        thread.viewModel.run { setCommentState(commentState.value.copy(draft = "[b]说得对[/b][i]!![/i]")) }
        shadowOf(Looper.getMainLooper()).idle()
        // [b] is a comment's tag and shows as formatting; [i] is not and stays literal text.
        assertEquals("说得对[i]!![/i]", sheet.findViewById<RichBodyView>(R.id.comment_input).text.toString())
        sheet.findViewById<View>(R.id.comment_send).performClick()
        // The sheet is expected to close once the send completes. This loop reuses the deadline
        // set before the row wait, so both waits share 10 seconds.
        while (sheet.isShowing) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        val comments = runBlocking { repo.thread("2", 1, 0, null).posts[1].comments }
        // The server keeps the raw draft with both tags, even though the sheet rendered only [b]
        // as formatting.
        assertEquals("[b]说得对[/b][i]!![/i]", comments.last().message)
    }
}
