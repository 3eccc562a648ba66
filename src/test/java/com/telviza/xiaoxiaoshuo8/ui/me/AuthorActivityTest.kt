/*
 * Robolectric tests of AuthorActivity. The first test checks the app-info line and the letter
 * text, then clicks the snow button and recreates the activity, expecting the reply to remain. The
 * second opens the page with the intent the settings about row starts and draws the whole window.
 * It compares each pixel of the letter and of the button with the same view drawn alone on the
 * paper colour. It then sends a real down and up to the button's centre.
 */
package com.telviza.xiaoxiaoshuo8.ui.me

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.telviza.xiaoxiaoshuo8.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The author page: its views show, and the snow reply stays across recreation. */
@RunWith(RobolectricTestRunner::class)
class AuthorActivityTest {
    @Test
    fun snowReplyOutlivesRecreation() {
        val controller = Robolectric.buildActivity(AuthorActivity::class.java).setup()
        val activity = controller.get()
        val appInfo = activity.findViewById<TextView>(R.id.app_info).text.toString()
        // The whole app-info text is the failure message, so a mismatch shows what was there; only
        // its ending is checked.
        assertTrue(appInfo, appInfo.endsWith(" 1.1.1"))
        val reply = activity.getString(R.string.author_reply)
        // Before any click the reply view holds the letter string, so the later assertions prove
        // that the click changed it.
        assertEquals(activity.getString(R.string.author_letter), activity.findViewById<TextView>(R.id.snow_reply).text.toString())

        activity.findViewById<android.view.View>(R.id.snow_button).performClick()
        assertEquals(reply, activity.findViewById<TextView>(R.id.snow_reply).text.toString())

        // The next assertion reads from controller.get(), which after recreate() is the new
        // instance, so the reply must come through the rebuild.
        controller.recreate()
        assertEquals(reply, controller.get().findViewById<TextView>(R.id.snow_reply).text.toString())
    }

    /** Opened from settings → 关于: nothing covers the letter or its button, and a tap on the button reaches it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun letterAndButtonCanBeReadAndTapped() {
        val settings = Robolectric.buildActivity(MeSettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.about_row).performClick()
        // The author page is built from the intent that the about row started, so it is set up as
        // settings opens it.
        val activity = Robolectric.buildActivity(AuthorActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        val root = activity.window.decorView
        // With native graphics mode, drawing fills real pixels, and the comparison below needs
        // them.
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        val paper = activity.getColor(R.color.author_paper)
        val letter = activity.findViewById<TextView>(R.id.snow_reply)
        val button = activity.findViewById<View>(R.id.snow_button)
        for (view in listOf(letter, button)) {
            // The view drawn on its own, on the page's paper, against the same place on the screen.
            val alone = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                .also { it.eraseColor(paper); view.draw(Canvas(it)) }
            val at = IntArray(2).also(view::getLocationInWindow)
            val pixels = view.width * view.height
            // Pixel i sits at column i % width and row i / width. With a width of 100, i = 250 is
            // (50, 2), and it is compared with the screen pixel at the view's window offset plus
            // (50, 2).
            val same = (0 until pixels).count { alone.getPixel(it % view.width, it / view.width) == screen.getPixel(at[0] + it % view.width, at[1] + it / view.width) }
            // More than 95% must match. A few differing edge pixels pass, but a view hidden under
            // another fails.
            assertTrue("${view.javaClass.simpleName}: $same of $pixels pixels as drawn alone", same > pixels * 0.95)
        }

        val at = IntArray(2).also(button::getLocationInWindow)
        val x = at[0] + button.width / 2f
        val y = at[1] + button.height / 2f
        val time = SystemClock.uptimeMillis()
        // The events go to the decor view, not to the button, so hit-testing picks the receiver; a
        // view lying over the button would take the tap.
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        // After ACTION_UP the click is posted to the main looper, so idling runs it before the
        // check.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.author_reply), letter.text.toString())
    }
}
