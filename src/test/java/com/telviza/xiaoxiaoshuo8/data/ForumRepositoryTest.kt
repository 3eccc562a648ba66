/*
 * Exercises the app's forum repository end to end against a ForumStub server that is started fresh
 * before each test and stopped after it. Setup runs in a fixed order: start the server, publish
 * its origin in the forum.origin system property, and only then fetch the repository from the
 * application container. Tests that need a member session go through the private login helper,
 * which takes a new login challenge and answers its captcha with the value ForumStub gives for
 * that challenge's seccodeHash. Each test checks what the repository returns and, where it writes,
 * what the server recorded through ForumStub's posts and messages.
 */
package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.core.AppError
import com.telviza.xiaoxiaoshuo8.core.AppException
import com.telviza.xiaoxiaoshuo8.data.discuz.PostForm
import com.telviza.xiaoxiaoshuo8.model.ForumAccount
import com.telviza.xiaoxiaoshuo8.ui.base.UiState
import com.telviza.xiaoxiaoshuo8.ui.forum.PmDetailViewModel
import com.telviza.xiaoxiaoshuo8.ui.forum.PmSendResult
import com.telviza.xiaoxiaoshuo8.ui.waitFor
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ForumStub

/** The forum jobs, through the repository the app builds, against the forum stand-in. */
@RunWith(RobolectricTestRunner::class)
class ForumRepositoryTest {
    private lateinit var stub: ForumStub
    private lateinit var repo: ForumRepository

    @Before
    fun start() {
        stub = ForumStub.start(0)
        // This must run before forumRepository() below, so the repository is fetched while this
        // test's server origin is in place. Each test's server listens on its own port.
        System.setProperty("forum.origin", stub.origin())
        repo = forumRepository()
    }

    /**
     * Runs after every test, failed ones too, so no server outlives its test.
     */
    @After
    fun stop() = stub.stop()

    /**
     * Takes a new challenge on each call because the captcha answer is derived from that
     * challenge's seccodeHash. The !! expects the server to ask for a captcha, which
     * loginWithCaptchaThenLogout asserts. Empty question and answer mean no security question is
     * answered.
     */
    private suspend fun login(name: String, password: String, question: String = "", answer: String = ""): ForumAccount {
        val challenge = repo.loginChallenge()
        return repo.login(name, password, challenge, stub.captcha(challenge.seccodeHash!!), question, answer)
    }

    @Test
    fun loginWithCaptchaThenLogout() = runBlocking {
        val challenge = repo.loginChallenge()
        assertTrue(challenge.needCaptcha)
        assertTrue(repo.seccodeImage(challenge.seccodeImageUrl!!).isNotEmpty())
        val account = repo.login("alice", "alice123", challenge, stub.captcha(challenge.seccodeHash!!), "", "")
        assertEquals("2", account.uid)
        // The repository publishes the logged-in account in its account flow, and that value
        // equals what login returned.
        assertEquals(account, repo.account.value)
        repo.logout()
        assertFalse(repo.isLoggedIn())
        // After logout, the local check and the account that refreshAccount reports must both read
        // as a guest.
        assertFalse(repo.refreshAccount().isLoggedIn)
    }

    @Test
    fun loginWithSecurityQuestion() = runBlocking {
        val challenge = repo.loginChallenge()
        assertEquals("母亲的名字", challenge.securityQuestions.single { it.id == "1" }.label)
        // Question id "1" and its answer take the place of the empty strings that the other logins
        // send.
        val account = repo.login("bob", "bob123", challenge, stub.captcha(challenge.seccodeHash!!), "1", "王芳")
        assertEquals("bob", account.username)
    }

    @Test
    fun forumIndexAndAnnouncements() = runBlocking {
        // The index has a single category, which holds these two forums in this order.
        assertEquals(listOf("小说讨论", "站务公告"), repo.forumIndex().single().forums.map { it.name })
        val announcement = repo.announcements(refresh = true).single()
        assertEquals("论坛开放注册", announcement.title)
        // The URL taken from the list is the key for the detail, fetched here with refresh = false
        // after the list was loaded with refresh = true.
        assertTrue(repo.announcement(announcement.url, refresh = false).messageHtml.contains("即日起开放注册"))
    }

    @Test
    fun threadListPutsStickyFirst() = runBlocking {
        // Forum "2", page 1, with both string filters left empty. tid "1" must come first and be
        // flagged sticky.
        val page = repo.threadList("2", 1, "", "")
        assertEquals(listOf("1", "2"), page.threads.map { it.tid })
        assertTrue(page.threads.first().isSticky)
    }

    @Test
    fun threadPageAndLocatingAPost() = runBlocking {
        login("alice", "alice123")
        // Twelve more replies from uid "3" push thread 2 past one page, so totalPages is 2 and the
        // newest reply sits on page 2.
        repeat(12) { stub.reply("3", "2", "楼层 $it") }
        val page = repo.thread("2", 1, 0, null)
        assertEquals(2, page.totalPages)
        assertEquals("lighthouse.png", page.posts.first().attachments.single().filename)
        assertEquals("+1", page.posts[1].comments.single().message)
        // The last post the server holds for thread 2 is one of the replies just added, and
        // locatePostPage must place its pid on page 2.
        assertEquals(2, repo.locatePostPage("2", stub.posts("2").last().pid))
        // completePosts fills a profile map keyed by uid, in which uid "3" is bob.
        assertEquals("bob", repo.completePosts("2", 1, 0, null).profiles["3"]?.username)
    }

    @Test
    fun searchByTitle() = runBlocking {
        login("alice", "alice123")
        assertEquals(listOf("2"), repo.search("星海", null).map { it.tid })
    }

    @Test
    fun searchTooSoonRecordsTheCooldown() = runBlocking {
        login("alice", "alice123")
        // With a 30-second interval, the second search fails with SearchCooldown carrying 30. The
        // repository keeps that cooldown, so remainingSeconds reads 30, or 29 if the clock crossed
        // a second between the calls.
        stub.searchIntervalSeconds = 30
        repo.search("星海", null)
        val error = runCatching { repo.search("星海", null) }.exceptionOrNull() as AppException
        assertEquals(30, (error.error as AppError.SearchCooldown).retryAfterSeconds)
        assertTrue(repo.searchCooldown.remainingSeconds() in 29..30)
    }

    @Test
    fun myThreadsAndReplies() = runBlocking {
        login("alice", "alice123")
        // Thread 2 is one that alice started, and thread 3 is one she replied in.
        assertEquals(listOf("2"), repo.myThreads(1).map { it.tid })
        assertEquals(listOf("3"), repo.myReplies(1).map { it.tid })
    }

    @Test
    fun favouritesListAddRemove() = runBlocking {
        login("alice", "alice123")
        // Thread 1 is already a favourite and thread 2 starts absent. Removal takes the favoriteId
        // from the Present result, not the tid.
        assertEquals(listOf("1"), repo.myThreadFavorites(1).map { it.tid })
        assertEquals(ThreadFavorite.Absent, repo.threadFavorite("2"))
        repo.favoriteThread("2")
        val added = repo.threadFavorite("2") as ThreadFavorite.Present
        repo.unfavoriteThread(added.favoriteId!!)
        assertEquals(ThreadFavorite.Absent, repo.threadFavorite("2"))
    }

    @Test
    fun noticesAndUnreadCount() = runBlocking {
        login("alice", "alice123")
        val notices = repo.notices(1, latest = true)
        // The newest notice is unread and the older one is read. Marking both read takes the
        // unread count from 1 to 0, and isNoticeRead then reports the first id.
        assertEquals(listOf(true, false), notices.map { it.isUnread })
        assertEquals("2", notices.first().targetTid)
        assertEquals(1, repo.unreadMessageCount.value)
        repo.markNoticesRead(notices)
        assertEquals(0, repo.unreadMessageCount.value)
        assertTrue(repo.isNoticeRead(notices.first().id))
    }

    @Test
    fun pmListConversationWithOlderPagesAndSending() = runBlocking {
        login("alice", "alice123")
        // The conversation already holds three messages (the ones the next test shows), so nine
        // more make twelve. pmDetail returns the latest ten, and pmOlder before the first of those
        // returns the remaining two, with nothing older left.
        repeat(9) { stub.sendPm("3", "2", "消息 $it") }
        val conversation = repo.pmList(1, latest = true).single()
        assertEquals("bob", conversation.toUsername)
        assertTrue(conversation.isUnread)
        assertEquals(10, repo.pmDetail("3").messages.size)
        val latest = repo.cachedPmDetail("3")!!
        assertTrue(latest.hasOlder)
        val older = repo.pmOlder("3", latest.messages.first().pmid)
        assertEquals(listOf("你好，第四章什么时候出？", "听说是下周。"), older.messages.map { it.message })
        assertFalse(older.hasOlder)
        repo.sendPm("3", "周末见")
        // The sent message is the last one the server recorded.
        assertEquals("周末见", stub.messages().last().message)
    }

    @Test
    fun aPmThatFailsToSendDoesNotStayInTheConversation() {
        // Only the login runs under runBlocking; the view model does its own work, which waitFor
        // polls for.
        runBlocking { login("alice", "alice123") }
        val viewModel = PmDetailViewModel(repo, "3").apply { window = PmDetailViewModel.Window(100) { 1 } }
        viewModel.load()
        waitFor { viewModel.state.value is UiState.Content }
        // Stopping the server after the conversation has loaded makes the send fail. The failed
        // message must be removed again, so only the three earlier messages stay shown.
        stub.stop()
        viewModel.send("发不出去")
        waitFor { viewModel.sendResult.value is PmSendResult.Failed }
        val shown = (viewModel.state.value as UiState.Content).data.map { it.message }
        assertEquals(listOf("你好，第四章什么时候出？", "听说是下周。", "好的，谢谢！"), shown)
    }

    @Test
    fun newThreadReplyEditWithAttachmentAndDeleteAttachment() = runBlocking {
        login("alice", "alice123")
        val file = File.createTempFile("note", ".txt").apply { writeText("notes") }
        // For a new thread, the upload gets forum id "2" with an empty tid and pid. The edit
        // upload below does the opposite: an empty forum id, with the tid and pid set.
        val first = repo.uploadAttachment("2", "", file, "note.txt", "text/plain", false, "")
        val thread = repo.submitPost(PostForm("2", true, "新的讨论", "正文", listOf(first)))
        assertEquals("新的讨论", repo.thread(thread.tid, 1, 0, null).subject)
        val reply = repo.reply(thread.tid, "沙发", null, emptyList())
        assertEquals("沙发", stub.posts(thread.tid).last().message)
        // The post as it now stands is loaded and passed as editOriginal, so the second submitPost
        // is sent as an edit of the opening post, not as a new thread.
        val original = repo.fetchEditablePost(thread.tid, thread.pid)
        assertEquals(listOf("note.txt"), original.attachments.map { it.filename })
        val second = repo.uploadAttachment("", thread.tid, file, "more.txt", "text/plain", false, thread.pid)
        repo.submitPost(PostForm(thread.tid, false, "改过的标题", "改过的正文", listOf(second), editOriginal = original))
        val edited = repo.thread(thread.tid, 1, 0, null).posts.first()
        assertEquals("alice", edited.edited?.author)
        // The edit keeps the existing attachment and adds the new one after it, and the post
        // records alice as its editor.
        assertEquals(listOf("note.txt", "more.txt"), edited.attachments.map { it.filename })
        // Only the second upload is removed; note.txt stays on the post.
        repo.deleteAttachment(second, thread.tid, thread.pid)
        assertEquals(listOf("note.txt"), repo.thread(thread.tid, 1, 0, null).posts.first().attachments.map { it.filename })
        assertNotEquals(thread.pid, reply.pid)
    }

    @Test
    fun commentOnAPost() = runBlocking {
        login("alice", "alice123")
        repo.addComment("2", "3", "写得好")
        // The new comment is appended after the "+1" that the second post already carries.
        assertEquals(listOf("+1", "写得好"), repo.thread("2", 1, 0, null).posts[1].comments.map { it.message })
    }

    @Test
    fun userProfileAndOwnStats() = runBlocking {
        val me = login("alice", "alice123")
        assertEquals("bob", repo.userProfile("3")?.username)
        // refreshAccount = false reads the profile without refreshing the account first. For
        // alice, the expected profile shows 120 credits and that group name.
        val own = repo.ownProfile(me.uid, null, refreshAccount = false)!!
        assertEquals(120, own.credits)
        assertEquals("注册会员", own.groupName)
        val stats = repo.profileStats()
        // The counts are compared in the order threads, posts, favourites.
        assertEquals(listOf(1, 2, 1), listOf(stats.threads, stats.posts, stats.favorites))
    }

    @Test
    fun guestGetsNeedLoginForMemberPages() = runBlocking {
        // With no login, refreshAccount leaves a guest session, and a member-only call such as
        // pmList then fails with NeedLogin.
        repo.refreshAccount()
        val error = runCatching { repo.pmList(1, latest = true) }.exceptionOrNull() as AppException
        assertEquals(AppError.NeedLogin, error.error)
    }
}

/** The forum repository wired as AppContainer wires it. */
internal fun forumRepository(): ForumRepository =
    (RuntimeEnvironment.getApplication() as com.telviza.xiaoxiaoshuo8.App).container.forumRepository
