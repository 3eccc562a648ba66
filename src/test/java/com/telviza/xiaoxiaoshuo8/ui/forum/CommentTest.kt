package com.telviza.xiaoxiaoshuo8.ui.forum

import android.os.Looper
import com.telviza.xiaoxiaoshuo8.data.forumRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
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
        System.setProperty("forum.origin", stub.origin())
        val repo = forumRepository()
        runBlocking {
            val challenge = repo.loginChallenge()
            repo.login("alice", "alice123", challenge, stub.captcha(challenge.seccodeHash!!), "", "")
        }
        val vm = ThreadViewModel(repo, "2", "")
        vm.setCommentState(CommentState(CommentTarget("3", "bob", "2"), "说得对", open = true))
        vm.submitComment()
        val deadline = System.currentTimeMillis() + 10_000
        while (vm.commentState.value.phase == CommentPhase.Submitting) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(CommentPhase.Idle, vm.commentState.value.phase)
        val comments = runBlocking { repo.thread("2", 1, 0, null).posts[1].comments }
        assertEquals(listOf("+1", "说得对"), comments.map { it.message })
    }
}
