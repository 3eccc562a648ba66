/*
 * Robolectric tests of ReaderActivity in page mode against BookSiteStub, whose origin is passed
 * through the book.origin system property. Setup appends a sixteen-paragraph fourth chapter to
 * book 1001 so that it spans several pages. openReader uses the extras the app sends and waits
 * until the view model shows a page and is no longer loading. Gestures are synthesised
 * MotionEvents that share one down time, and frames are compared as bitmaps drawn with native
 * graphics. The tests cover re-pagination after larger text, swipes in two turn modes, a drag
 * pulled back, long-press selection with a handle drag, and chapter search.
 */
package com.telviza.xiaoxiaoshuo8.ui.reader

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.telviza.xiaoxiaoshuo8.App
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.data.local.PageTurnMode
import com.telviza.xiaoxiaoshuo8.ui.waitFor
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.BookSiteStub

/** The reader in page mode, opened with its real intent, against the book-site stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReaderScreenTest {
    private lateinit var site: BookSiteStub
    private val app get() = RuntimeEnvironment.getApplication() as App
    private val bookUrl get() = site.origin() + "/1_1001/"

    @Before
    fun startSite() {
        site = BookSiteStub.start(0)
        System.setProperty("book.origin", site.origin())
        // A fourth chapter long enough to fill several pages.
        site.appendChapter("1001", "第四章 长夜", *Array(16) { "夜色很深，$it 号舱里的人都睡了，只有林远还醒着，听着船身与海浪一次又一次地相撞。" })
    }

    @After
    fun stopSite() {
        site.stop()
        System.clearProperty("book.origin")
    }

    /**
     * Runs everything queued on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun openReader(chapter: Int): ReaderActivity {
        val intent = Intent(app, ReaderActivity::class.java)
            .putExtra("bookUrl", bookUrl).putExtra("bookTitle", "星海归途").putExtra("chapterUrl", "$bookUrl$chapter.html")
        val activity = Robolectric.buildActivity(ReaderActivity::class.java, intent).setup().get()
        // Ready once a page is shown and loading is over.
        waitFor { activity.viewModel.ui.value.let { it.page != null && !it.loading } }
        return activity
    }

    private fun touch(view: View, action: Int, x: Float, y: Float, down: Long = SystemClock.uptimeMillis()) {
        // down is the gesture's start time; the events of one gesture share it, while the event
        // time is the current clock.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))
    }

    private fun snapshot(view: View): Bitmap =
        Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

    @Test
    fun largerTextRecutsThePages() {
        val activity = openReader(4)
        val viewModel = activity.viewModel
        // Pages and layout key are captured before the change; a new key is how the test knows
        // that the layout was redone.
        val before = viewModel.pages
        val keyBefore = viewModel.layout!!.key
        activity.binding.btnSettings.performClick()
        idle()
        val sheet = activity.supportFragmentManager.findFragmentByTag("reader_settings")!!.requireView()
        // Six presses of the larger-font button in the settings sheet.
        repeat(6) { sheet.findViewById<View>(R.id.btn_font_plus).performClick() }
        // Pages are rebuilt after the font change, so the wait lasts until the key differs and
        // loading has ended.
        waitFor { viewModel.layout!!.key != keyBefore && !viewModel.ui.value.loading }
        val spec = viewModel.layout!!
        val after = viewModel.pages
        assertTrue("${before.size} pages before, ${after.size} after", after.size > before.size)
        // Every line is broken for the larger text: it fits the page width at the new size.
        for (line in after.flatMap { it.lines }) {
            val paint = (if (line.isTitle) spec.titleMeasurer else spec.measurer).paint
            // Half a pixel of slack absorbs float rounding in measureText.
            assertTrue(line.text, paint.measureText(line.text) <= spec.width + 0.5f)
        }
        // At least one old body line is too wide at the new size, so the width check above is not
        // trivially true.
        assertTrue(before.flatMap { it.lines }.any { !it.isTitle && spec.measurer.paint.measureText(it.text) > spec.width })
        // The page shown must be the one at pageIndex in the new split.
        assertEquals(after[viewModel.pageIndex], viewModel.ui.value.page)
    }

    @Test
    fun swipeTurnsThePageInCoverAndNoAnimationModes() {
        for (mode in listOf(PageTurnMode.Cover, PageTurnMode.None)) {
            // The mode is saved before the reader opens, so the reader starts in it.
            app.container.readerPrefs.update { it.copy(pageTurnMode = mode) }
            val activity = openReader(4)
            val view = activity.binding.pageView
            // The second run opens where the first left off.
            val start = activity.viewModel.pageIndex
            val firstPage = activity.viewModel.ui.value.page
            val atRest = snapshot(view)
            val y = view.height / 2f
            val down = SystemClock.uptimeMillis()
            touch(view, MotionEvent.ACTION_DOWN, view.width * 0.8f, y, down)
            touch(view, MotionEvent.ACTION_MOVE, view.width * 0.6f, y, down)
            touch(view, MotionEvent.ACTION_MOVE, view.width * 0.4f, y, down)
            // Cover: the page moves with the finger; no animation: nothing moves until the turn.
            assertEquals(mode.name, mode == PageTurnMode.None, snapshot(view).sameAs(atRest))
            touch(view, MotionEvent.ACTION_UP, view.width * 0.4f, y, down)
            // A leftward drag from 80% to 40% of the width must move forward exactly one page.
            waitFor { activity.viewModel.pageIndex == start + 1 && !activity.viewModel.ui.value.loading }
            assertNotEquals(firstPage, activity.viewModel.ui.value.page)
            assertFalse(snapshot(view).sameAs(atRest))
        }
    }

    @Test
    fun dragDrawnBackBeforeLiftingDoesNotTurn() {
        val activity = openReader(4)
        val view = activity.binding.pageView
        val y = view.height / 2f
        val down = SystemClock.uptimeMillis()
        touch(view, MotionEvent.ACTION_DOWN, view.width * 0.8f, y, down)
        touch(view, MotionEvent.ACTION_MOVE, view.width * 0.4f, y, down)
        // The finger reaches 40% and comes back to 70% before lifting.
        touch(view, MotionEvent.ACTION_MOVE, view.width * 0.7f, y, down)
        touch(view, MotionEvent.ACTION_UP, view.width * 0.7f, y, down)
        idle()
        // The reader opened on page 0, so 0 here means that no turn happened.
        assertEquals(0, activity.viewModel.pageIndex)
    }

    @Test
    fun longPressSelectsAndTheEndHandleDragsOverTheLine() {
        val activity = openReader(4)
        val view = activity.binding.pageView
        val line = activity.viewModel.ui.value.page!!.lines.first { !it.isTitle }
        // Page padding plus the line's offsets gives its position in the view; 2 and 4 pixels in
        // lands on the line's start, and the selection must cover just the first character.
        val x = view.paddingLeft + line.x + 2f
        val y = view.paddingTop + line.y + 4f
        val down = SystemClock.uptimeMillis()
        touch(view, MotionEvent.ACTION_DOWN, x, y, down)
        // Advancing the clock past the long-press timeout fires the long press while the finger is
        // still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        touch(view, MotionEvent.ACTION_UP, x, y, down)
        // The long press must have made a selection; !! fails the test otherwise.
        val text = view.selection.selection!!
        assertEquals(line.text.substring(0, 1), text.text.substring(text.start, text.end))
        // Take the end handle and drag it to the right edge of the line.
        val handle = view.selection.handle(text, false)
        val grab = SystemClock.uptimeMillis()
        touch(view, MotionEvent.ACTION_DOWN, handle.x, handle.y, grab)
        // The handle is dragged to the inner right edge, the width minus the right padding, and
        // must then cover the whole line.
        touch(view, MotionEvent.ACTION_MOVE, view.width.toFloat() - view.paddingRight, handle.y, grab)
        touch(view, MotionEvent.ACTION_UP, view.width.toFloat() - view.paddingRight, handle.y, grab)
        assertEquals(line.text, text.text.substring(text.start, text.end))
        // Dragging the handle must not turn the page.
        assertEquals(0, activity.viewModel.pageIndex)
    }

    @Test
    fun searchKeySubmitsTheChapterSearch() {
        val activity = openReader(1)
        activity.binding.btnSearch.performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val input = dialog.findViewById<EditText>(R.id.search_input)!!
        input.setText("港口")
        // The IME search action alone must submit, with no button pressed.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idle()
        // The input dialog must close, and the next dialog lists the hits; its first item is the
        // matching paragraph of chapter 1.
        assertFalse(dialog.isShowing)
        val results = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("清晨的港口起了薄雾。", results.listView.adapter.getItem(0).toString())
    }
}
