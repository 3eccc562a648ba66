/*
 * Checks with Robolectric that MainActivity starts on the shelf tab, that each bottom-navigation
 * item shows only its own fragment, and that an intent from MainActivity.intent selects the tab it
 * names, both at launch and when delivered to an activity that is already running. Before each
 * test two stub servers start on free ports, and their origins go into the system properties the
 * app reads. After each test the properties are cleared and the servers stopped. assertTab is the
 * shared check: the selected menu id and the tags of the non-hidden fragments must both match a
 * single tab.
 */
package com.telviza.xiaoxiaoshuo8.ui

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.telviza.xiaoxiaoshuo8.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.BookSiteStub
import stubs.ForumStub

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var books: BookSiteStub
    private lateinit var forum: ForumStub

    /** The app's origins point at the stand-ins, as the start command does. */
    @Before
    fun startStandIns() {
        // Port 0 lets each stub bind any free port, and origin() then reports the real address, so
        // tests never clash over a fixed port.
        books = BookSiteStub.start(0)
        forum = ForumStub.start(0)
        System.setProperty("book.origin", books.origin())
        System.setProperty("forum.origin", forum.origin())
    }

    @After
    fun stopStandIns() {
        System.clearProperty("book.origin")
        System.clearProperty("forum.origin")
        books.stop()
        forum.stop()
    }

    /**
     * setup() drives the activity through create, start, resume and visible, so its fragments are
     * attached by the time this returns.
     */
    private fun launch(intent: Intent) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /** Only [tab]'s fragment is shown, and the bottom navigation marks its item. */
    private fun assertTab(activity: MainActivity, tab: String, menuId: Int) {
        assertEquals(menuId, activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId)
        // Tabs are told apart by isHidden, so a fragment that was added and then hidden still
        // counts as present but not shown. A tab that was never opened has no fragment at all.
        val shown = activity.supportFragmentManager.fragments.filter { !it.isHidden }.map { it.tag }
        assertEquals(listOf(tab), shown)
    }

    @Test
    fun startsOnShelfAndEachTabShowsItsScreen() {
        val context = RuntimeEnvironment.getApplication()
        val activity = launch(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
        assertTab(activity, "shelf", R.id.nav_shelf)
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottom_nav)
        // The loop ends on shelf, so it also covers returning to the tab shown at launch. The size
        // check below relies on that.
        for ((tab, id) in listOf("mall" to R.id.nav_mall, "forum" to R.id.nav_forum, "me" to R.id.nav_me, "shelf" to R.id.nav_shelf)) {
            nav.selectedItemId = id
            assertTab(activity, tab, id)
        }
        // Switching back keeps the first shelf fragment instead of building a new one.
        assertEquals(4, activity.supportFragmentManager.fragments.size)
    }

    @Test
    fun notificationIntentOpensTheTabItNames() {
        val context = RuntimeEnvironment.getApplication()
        assertTab(launch(MainActivity.intent(context, "forum")), "forum", R.id.nav_forum)
        // A running activity gets the intent through onNewIntent.
        val controller = Robolectric.buildActivity(MainActivity::class.java, MainActivity.intent(context, "mall")).setup()
        controller.newIntent(MainActivity.intent(context, "shelf"))
        assertTab(controller.get(), "shelf", R.id.nav_shelf)
        assertFalse(controller.get().supportFragmentManager.findFragmentByTag("mall")!!.isVisible)
        assertTrue(controller.get().supportFragmentManager.findFragmentByTag("shelf")!!.isVisible)
    }
}
