/*
 * Builds a QuickReplyViewModel directly, with no activity. The repository behind it is logged in
 * to a ForumStub. The test quotes a post, sends a reply, and then checks the post the stub stored.
 * forum.origin is set inside the test before forumRepository() is called. idleUntil polls the main
 * looper and fails after 10 seconds.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.os.Looper
import com.telviza.xiaoxiaoshuo8.data.forumRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ForumStub

/** Quick reply in a thread, quoting a post, against the forum stand-in. */
@RunWith(RobolectricTestRunner::class)
class QuickReplyViewModelTest {
    /**
     * JUnit makes a new instance for each test, so each test starts its own stub.
     */
    private val stub = ForumStub.start(0)

    @After
    fun stop() = stub.stop()

    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun quotedQuickReplyAddsAPost() {
        System.setProperty("forum.origin", stub.origin())
        val repo = forumRepository()
        runBlocking {
            val challenge = repo.loginChallenge()
            repo.login("alice", "alice123", challenge, stub.captcha(challenge.seccodeHash!!), "", "")
        }
        val vm = QuickReplyViewModel(repo, RuntimeEnvironment.getApplication(), "2")
        vm.quote(QuickQuote(author = "bob", pid = "3", floor = "2", avatar = ""))
        // The message is written only once the quoted post's server quote has arrived.
        idleUntil { vm.state.value.quoted?.serverQuote != null }
        vm.setMessage("快速回复一句")
        vm.submitConfirmed()
        // Waits for either end state. If the reply failed, the cast on the next line throws
        // instead of the wait timing out.
        idleUntil { vm.ui.value is QuickReplyUi.Done || vm.ui.value is QuickReplyUi.Failed }
        val done = vm.ui.value as QuickReplyUi.Done
        val post = stub.posts("2").last()
        assertEquals(done.pid, post.pid)
        // The stored message must open with the quote block and end with the typed text.
        assertTrue(post.message, post.message.startsWith("[quote]") && post.message.endsWith("快速回复一句"))
    }
}
