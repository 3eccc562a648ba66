package com.telviza.xiaoxiaoshuo8.ui.forum

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telviza.xiaoxiaoshuo8.App
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.net.ReqOptions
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
import stubs.ForumStub

/** The forum reading screens as the app opens them, against the forum stand-in. */
@RunWith(RobolectricTestRunner::class)
class ForumReadingScreensTest {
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

    /** Runs the main looper until [done] holds (loads finish on other threads). */
    private fun waitFor(done: () -> Boolean) {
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
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1080, 4000)
        return (0 until recycler.childCount).mapNotNull { recycler.getChildAt(it).findViewById<TextView>(id)?.text?.toString() }
    }

    @Test
    fun boardShowsItsThreads() {
        val activity = Robolectric.buildActivity(ThreadListActivity::class.java, threadListIntent(app, "2", "小说讨论")).setup().get()
        waitFor { rowTexts(activity).isNotEmpty() }
        assertEquals(listOf("【置顶】讨论区版规", "《星海归途》第三章读后感"), rowTexts(activity))
    }

    @Test
    fun threadShowsItsPosts() {
        val activity = Robolectric.buildActivity(ThreadActivity::class.java, ThreadActivity.intent(app, "2", "")).setup().get()
        waitFor { rowTexts(activity, R.id.author).size == 3 }
        assertEquals(listOf("alice", "bob", "admin"), rowTexts(activity, R.id.author))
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
        waitFor { activity.findViewById<android.widget.ImageView>(R.id.captcha_img).drawable != null && forum.lastCaptcha() != null }
        activity.findViewById<TextView>(R.id.username).text = "alice"
        activity.findViewById<TextView>(R.id.password).text = "alice123"
        // The code shown for this challenge: other apps of earlier tests may ask the stand-in for new ones.
        val hash = androidx.lifecycle.ViewModelProvider(activity)[LoginViewModel::class.java].challenge.value!!.seccodeHash!!
        activity.findViewById<TextView>(R.id.captcha).text = forum.captcha(hash)
        activity.findViewById<View>(R.id.btn_login).performClick()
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
        waitFor { rowTexts(activity, R.id.primary).size >= 2 }
        val rows = rowTexts(activity, R.id.primary)
        assertEquals("bob", rows.first())
        assertTrue(rows.any { it.contains("回复了您的帖子") })
    }
}
