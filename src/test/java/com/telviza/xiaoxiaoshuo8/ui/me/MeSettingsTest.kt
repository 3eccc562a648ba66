package com.telviza.xiaoxiaoshuo8.ui.me

import android.app.job.JobScheduler
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.telviza.xiaoxiaoshuo8.App
import com.telviza.xiaoxiaoshuo8.AppContainer
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.ui.MainActivity
import com.telviza.xiaoxiaoshuo8.ui.forum.ThreadActivity
import com.telviza.xiaoxiaoshuo8.ui.forum.ThreadListActivity
import com.telviza.xiaoxiaoshuo8.ui.forum.threadListIntent
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.ForumStub

/** The settings screen, opened from the me tab, and the screens its settings change, against the forum stand-in. */
@RunWith(RobolectricTestRunner::class)
class MeSettingsTest {
    private lateinit var stub: ForumStub
    private val app get() = RuntimeEnvironment.getApplication() as App
    private val jobs get() = app.getSystemService(JobScheduler::class.java)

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

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    private fun openMeTab() = Robolectric.buildActivity(MainActivity::class.java, MainActivity.intent(app, "me")).setup().get()

    /** The settings screen, as the me tab's settings button opens it. */
    private fun openSettings(main: MainActivity): MeSettingsActivity {
        main.findViewById<android.view.View>(R.id.header_settings).performClick()
        return Robolectric.buildActivity(MeSettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun rows(recycler: RecyclerView, id: Int): List<android.view.View> {
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1080, 4000)
        return (0 until recycler.childCount).mapNotNull { recycler.getChildAt(it).findViewById(id) }
    }

    private fun login() = runBlocking {
        val repo = app.container.forumRepository
        val challenge = repo.loginChallenge()
        repo.login("alice", "alice123", challenge, stub.captcha(challenge.seccodeHash!!), "", "")
    }

    @Test
    fun squareAvatarsOnTheMeTabAndInAThread() {
        val main = openMeTab()
        val meAvatar = main.findViewById<ImageView>(R.id.avatar)
        assertTrue(meAvatar.clipToOutline)
        val settings = openSettings(main)
        settings.findViewById<android.view.View>(R.id.avatar_shape_row).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1L)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("方形", settings.findViewById<TextView>(R.id.avatar_shape_value).text.toString())
        assertFalse(meAvatar.clipToOutline)

        val thread = Robolectric.buildActivity(ThreadActivity::class.java, ThreadActivity.intent(app, "2", "")).setup().get()
        val recycler = thread.findViewById<RecyclerView>(R.id.recycler)
        waitFor { rows(recycler, R.id.avatar).size == 3 }
        assertTrue(rows(recycler, R.id.avatar).none { it.clipToOutline })
    }

    @Test
    fun hiddenStickyThreadsLeaveTheBoardList() {
        val settings = openSettings(openMeTab())
        settings.findViewById<android.view.View>(R.id.sticky_threads_row).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("已关闭", settings.findViewById<TextView>(R.id.sticky_threads_value).text.toString())

        val board = Robolectric.buildActivity(ThreadListActivity::class.java, threadListIntent(app, "2", "小说讨论")).setup().get()
        val recycler = board.findViewById<RecyclerView>(R.id.recycler)
        waitFor { rows(recycler, R.id.subject).isNotEmpty() }
        assertEquals(listOf("《星海归途》第三章读后感"), rows(recycler, R.id.subject).map { (it as TextView).text.toString() })
    }

    @Test
    fun messageNotificationsOffCancelsTheJobAndOnSchedulesIt() {
        login()
        val settings = openSettings(openMeTab())
        assertNotNull(jobs.getPendingJob(AppContainer.MESSAGE_JOB_ID))
        val row = settings.findViewById<android.view.View>(R.id.message_notify_row)
        row.performClick()
        assertNull(jobs.getPendingJob(AppContainer.MESSAGE_JOB_ID))
        row.performClick()
        assertNotNull(jobs.getPendingJob(AppContainer.MESSAGE_JOB_ID))
    }

    @Test
    fun shelfUpdateChecksOffCancelsTheJobAndOnSchedulesIt() {
        val settings = openSettings(openMeTab())
        assertNotNull(jobs.getPendingJob(AppContainer.BOOK_UPDATE_JOB_ID))
        val row = settings.findViewById<android.view.View>(R.id.book_update_notify_row)
        row.performClick()
        assertNull(jobs.getPendingJob(AppContainer.BOOK_UPDATE_JOB_ID))
        row.performClick()
        assertNotNull(jobs.getPendingJob(AppContainer.BOOK_UPDATE_JOB_ID))
    }
}
