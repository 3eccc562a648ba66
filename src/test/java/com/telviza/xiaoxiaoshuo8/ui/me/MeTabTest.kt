package com.telviza.xiaoxiaoshuo8.ui.me

import android.widget.TextView
import androidx.core.view.isVisible
import com.telviza.xiaoxiaoshuo8.App
import com.telviza.xiaoxiaoshuo8.AppContainer
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.ui.MainActivity
import com.telviza.xiaoxiaoshuo8.ui.base.container
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.ForumStub

/** The me tab, as MainActivity shows it, against the forum stand-in. */
@RunWith(RobolectricTestRunner::class)
class MeTabTest {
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

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        assertTrue(condition())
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
        waitFor { model.cacheEntries.value.isNotEmpty() }
        assertEquals(app.getString(R.string.me_not_login), view.findViewById<TextView>(R.id.username).text.toString())
        assertTrue(view.findViewById<TextView>(R.id.btn_account).isVisible)
        assertFalse(view.findViewById<android.view.View>(R.id.stats_section).isVisible)
        assertEquals(CacheKind.entries.toList(), model.cacheEntries.value.map { it.kind })
        assertEquals(2_621_440L, model.cacheEntries.value.single { it.kind == CacheKind.IMAGES }.bytes)

        // Signed in as alice: one thread, two posts, one favourite in the stand-in.
        runBlocking {
            val repo = container.forumRepository
            val challenge = repo.loginChallenge()
            repo.login("alice", "alice123", challenge, stub.captcha(challenge.seccodeHash!!), "", "")
        }
        controller.pause().resume()
        waitFor { view.findViewById<TextView>(R.id.stat_threads_count).text != "–" }
        assertEquals("alice", view.findViewById<TextView>(R.id.username).text.toString())
        assertTrue(view.findViewById<android.view.View>(R.id.stats_section).isVisible)
        assertEquals(listOf("1", "2", "1"), listOf(R.id.stat_threads_count, R.id.stat_replies_count, R.id.stat_favorites_count)
            .map { view.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun logoutFromTheMeTabStaysLoggedOutAfterARestart() {
        val app = RuntimeEnvironment.getApplication() as App
        runBlocking {
            val repo = app.container.forumRepository
            val challenge = repo.loginChallenge()
            repo.login("alice", "alice123", challenge, stub.captcha(challenge.seccodeHash!!), "", "")
        }
        val view = Robolectric.buildActivity(MainActivity::class.java, MainActivity.intent(app, "me")).setup().get()
            .supportFragmentManager.findFragmentByTag("me")!!.requireView()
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
}
