/*
 * Robolectric tests of the me tab inside MainActivity and of MeSettingsActivity, run against
 * ForumStub. Its origin reaches the app through the forum.origin system property, which setup sets
 * and teardown clears after stopping the stub. Tests sign in through the app's own repository with
 * the captcha answer the stub gives, and open screens from the intents the app itself starts. They
 * poll with waitFor until background loads settle. They cover the logged-out and signed-in header,
 * cache sizes, logout across a restart, avatar shape, hidden sticky threads and the toggles of two
 * scheduled jobs.
 */
package com.telviza.xiaoxiaoshuo8.ui.me

import android.app.job.JobScheduler
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.telviza.xiaoxiaoshuo8.App
import com.telviza.xiaoxiaoshuo8.AppContainer
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.ui.MainActivity
import com.telviza.xiaoxiaoshuo8.ui.base.container
import com.telviza.xiaoxiaoshuo8.ui.forum.ThreadActivity
import com.telviza.xiaoxiaoshuo8.ui.forum.ThreadListActivity
import com.telviza.xiaoxiaoshuo8.ui.forum.threadListIntent
import java.io.File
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
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.ForumStub

/** The me tab, as MainActivity shows it, and its settings screen, against the forum stand-in. */
@RunWith(RobolectricTestRunner::class)
class MeTabTest {
    private lateinit var stub: ForumStub
    private val app get() = RuntimeEnvironment.getApplication() as App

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

    /**
     * Re-checks condition for up to ten seconds, idling the main looper each round so posted
     * callbacks run. The final assertTrue checks once more, so a timeout fails the test rather
     * than passing silently.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    /**
     * Signs alice in: the challenge's seccode hash goes to the stub, and its answer is passed as
     * the captcha. The !! fails at once if the challenge has no hash.
     */
    private fun login() = runBlocking {
        val repo = app.container.forumRepository
        val challenge = repo.loginChallenge()
        repo.login("alice", "alice123", challenge, stub.captcha(challenge.seccodeHash!!), "", "")
    }

    /**
     * The intent's "me" argument selects the me tab when MainActivity opens.
     */
    private fun openMeTab() = Robolectric.buildActivity(MainActivity::class.java, MainActivity.intent(app, "me")).setup().get()

    /** The settings screen, as the me tab's settings button opens it. */
    private fun openSettings(main: MainActivity): MeSettingsActivity {
        main.findViewById<View>(R.id.header_settings).performClick()
        // Robolectric only records a started activity without launching it, so the test builds
        // MeSettingsActivity from that recorded intent.
        return Robolectric.buildActivity(MeSettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /** The views with [id] in the laid-out rows of [recycler]. */
    private fun rows(recycler: RecyclerView, id: Int): List<View> {
        // A fixed 1080 by 4000 measure and layout make the RecyclerView create views for the rows
        // that fit that height.
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1080, 4000)
        // mapNotNull drops rows that have no view with this id.
        return (0 until recycler.childCount).mapNotNull { recycler.getChildAt(it).findViewById(id) }
    }

    /** Clicking the settings row [rowId] cancels the pending job [jobId]; a second click schedules it again. */
    private fun assertRowTogglesJob(rowId: Int, jobId: Int) {
        val jobs = app.getSystemService(JobScheduler::class.java)
        val row = openSettings(openMeTab()).findViewById<View>(rowId)
        // The job must be pending before any click. The first click must remove it and the second
        // must schedule it again.
        assertNotNull(jobs.getPendingJob(jobId))
        row.performClick()
        assertNull(jobs.getPendingJob(jobId))
        row.performClick()
        assertNotNull(jobs.getPendingJob(jobId))
    }

    @Test
    fun meTabShowsLoggedOutStateCacheSizesThenStats() {
        val app = RuntimeEnvironment.getApplication()
        val container = app.container()
        // 2.5 MB of cached images.
        File(container.imageLoader.diskDir.apply { mkdirs() }, "cover").writeBytes(ByteArray(2_621_440))
        val controller = Robolectric.buildActivity(MainActivity::class.java, MainActivity.intent(app, "me")).setup()
        val fragment = controller.get().supportFragmentManager.findFragmentByTag("me") as MeFragment
        val view = fragment.requireView()
        val model = androidx.lifecycle.ViewModelProvider(fragment)[MeViewModel::class.java]
        // Cache entries arrive asynchronously, so the header checks wait until the list is filled.
        waitFor { model.cacheEntries.value.isNotEmpty() }
        assertEquals(app.getString(R.string.me_not_login), view.findViewById<TextView>(R.id.username).text.toString())
        assertTrue(view.findViewById<TextView>(R.id.btn_account).isVisible)
        assertFalse(view.findViewById<android.view.View>(R.id.stats_section).isVisible)
        // One entry per CacheKind, in the enum's declaration order.
        assertEquals(CacheKind.entries.toList(), model.cacheEntries.value.map { it.kind })
        assertEquals(2_621_440L, model.cacheEntries.value.single { it.kind == CacheKind.IMAGES }.bytes)

        // Signed in as alice: one thread, two posts, one favourite in the stand-in.
        runBlocking {
            val repo = container.forumRepository
            val challenge = repo.loginChallenge()
            repo.login("alice", "alice123", challenge, stub.captcha(challenge.seccodeHash!!), "", "")
        }
        // The pause and resume cycle is what the test uses to make the tab reload after the
        // sign-in. The wait then lasts until the thread count leaves its dash placeholder.
        controller.pause().resume()
        waitFor { view.findViewById<TextView>(R.id.stat_threads_count).text != "–" }
        assertEquals("alice", view.findViewById<TextView>(R.id.username).text.toString())
        assertTrue(view.findViewById<android.view.View>(R.id.stats_section).isVisible)
        assertEquals(listOf("1", "2", "1"), listOf(R.id.stat_threads_count, R.id.stat_replies_count, R.id.stat_favorites_count)
            .map { view.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun logoutFromTheMeTabStaysLoggedOutAfterARestart() {
        login()
        val view = openMeTab().supportFragmentManager.findFragmentByTag("me")!!.requireView()
        val username = view.findViewById<TextView>(R.id.username)
        waitFor { username.text.toString() == "alice" }
        assertFalse(view.findViewById<TextView>(R.id.btn_account).isVisible)

        view.findViewById<TextView>(R.id.btn_logout).performClick()
        waitFor { username.text.toString() == app.getString(R.string.me_not_login) }
        assertEquals(app.getString(R.string.logout_done), ShadowToast.getTextOfLatestToast())
        assertFalse(view.findViewById<TextView>(R.id.btn_logout).isVisible)
        assertTrue(view.findViewById<TextView>(R.id.btn_account).isVisible)
        assertFalse(view.findViewById<android.view.View>(R.id.stats_section).isVisible)
        // A restart builds the container again from what is saved.
        assertFalse(runBlocking { AppContainer(app).forumRepository.refreshAccount() }.isLoggedIn)
    }

    @Test
    fun squareAvatarsOnTheMeTabAndInAThread() {
        val main = openMeTab()
        val meAvatar = main.findViewById<ImageView>(R.id.avatar)
        // The default avatar clips to its outline; choosing the square shape must turn that
        // clipping off.
        assertTrue(meAvatar.clipToOutline)
        val settings = openSettings(main)
        settings.findViewById<View>(R.id.avatar_shape_row).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1L)
        // Idling lets the dialog's click handling and the row update run before the checks.
        ShadowLooper.idleMainLooper()
        assertEquals("方形", settings.findViewById<TextView>(R.id.avatar_shape_value).text.toString())
        assertFalse(meAvatar.clipToOutline)

        // A thread opened afterwards shows that the setting applies beyond the me tab: all three
        // avatar rows must be unclipped.
        val recycler = Robolectric.buildActivity(ThreadActivity::class.java, ThreadActivity.intent(app, "2", "")).setup().get()
            .findViewById<RecyclerView>(R.id.recycler)
        waitFor { rows(recycler, R.id.avatar).size == 3 }
        assertTrue(rows(recycler, R.id.avatar).none { it.clipToOutline })
    }

    @Test
    fun hiddenStickyThreadsLeaveTheBoardList() {
        val settings = openSettings(openMeTab())
        // One click switches sticky threads off, and the row's value text must show 已关闭.
        settings.findViewById<View>(R.id.sticky_threads_row).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("已关闭", settings.findViewById<TextView>(R.id.sticky_threads_value).text.toString())

        val recycler = Robolectric.buildActivity(ThreadListActivity::class.java, threadListIntent(app, "2", "小说讨论")).setup().get()
            .findViewById<RecyclerView>(R.id.recycler)
        waitFor { rows(recycler, R.id.subject).isNotEmpty() }
        // With stickies hidden, board 2 must list exactly this one subject.
        assertEquals(listOf("《星海归途》第三章读后感"), rows(recycler, R.id.subject).map { (it as TextView).text.toString() })
    }

    @Test
    fun messageNotificationsOffCancelTheJobAndOnScheduleIt() {
        // The message job runs only for a logged-in account.
        login()
        assertRowTogglesJob(R.id.message_notify_row, AppContainer.MESSAGE_JOB_ID)
    }

    @Test
    fun shelfUpdateChecksOffCancelTheJobAndOnScheduleIt() = assertRowTogglesJob(R.id.book_update_notify_row, AppContainer.BOOK_UPDATE_JOB_ID)
}
