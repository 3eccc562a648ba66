/*
 * Manages text selection on a reader page. A long press calls begin, which selects the character
 * under the finger, opens a floating action mode and captures touches. onTouchEvent then either
 * extends the selection from that character while the same finger moves, or drags whichever handle
 * a later press lands near. Geometry comes only from the two supplied functions: lineBounds gives
 * a line's rectangle and measure gives the width of a line's first n characters. handle, offsetAt
 * and selectedRects turn these into handle points, offsets and highlight rectangles. The
 * selection, anchors and touch flags are shared mutable state that finish and onDestroyActionMode
 * both clear, and Copy puts the selected substring on the clipboard and ends the selection.
 */
package com.telviza.xiaoxiaoshuo8.ui.reader

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.view.ActionMode
import android.view.HapticFeedbackConstants
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import java.text.BreakIterator
import kotlin.math.abs

internal class ReaderPageSelection(
    val view: ReaderPageView,
    val lineBounds: (ReaderLine) -> RectF,
    val measure: (ReaderLine, Int) -> Float
) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Handle radius in pixels, 7 dp scaled by screen density; touchRadius below is the 24 dp reach
     * within which a press grabs a handle.
     */
    val radius = view.resources.displayMetrics.density * 7f
    val touchRadius = view.resources.displayMetrics.density * 24f
    val touchSlop = ViewConfiguration.get(view.context).scaledTouchSlop

    var selection: PageSelectionText? = null
    /**
     * The character chosen by the long press, kept so each extension move is recomputed from it
     * rather than from the previous move's result.
     */
    var anchorStart = 0
    var anchorEnd = 0
    var downX = 0f
    var downY = 0f
    var dragOffsetX = 0f
    var dragOffsetY = 0f
    /**
     * Null while no handle is dragged, otherwise true for the start handle and false for the end
     * handle.
     */
    var draggingStart: Boolean? = null
    var extending = false
    /**
     * True from the long press until that finger lifts, so the same gesture's moves extend the
     * selection instead of reaching the page.
     */
    var consumeUntilUp = false
    var actionMode: ActionMode? = null

    fun begin(page: ReaderPage?, x: Float, y: Float): Boolean {
        val lines = page?.lines ?: return false
        val lineIndex = lines.indexOfFirst { line ->
            line.text.isNotEmpty() && lineBounds(line).contains(x, y)
        }
        if (lineIndex < 0) return false
        // finish runs only after a line was hit, so a press that misses every non-empty line
        // leaves any existing selection untouched.
        finish()

        val text = PageSelectionText(lines)
        val line = lines[lineIndex]
        val localX = x - lineBounds(line).left
        var localOffset: Int? = null
        // Finds the first character whose right edge passes the touch: with 10 px characters and
        // localX 25, measure(line, 3) is 30, so offset 2 is chosen; a touch past the end falls
        // back to the last character.
        for (i in 0 until line.text.length) {
            if (measure(line, i + 1) > localX) {
                localOffset = i
                break
            }
        }
        localOffset = localOffset ?: line.text.lastIndex
        if (text.lines[lineIndex].text.isNotEmpty()) {
            val lineStart = text.lineStarts[lineIndex]
            var offset = localOffset.coerceIn(0, text.lines[lineIndex].text.lastIndex) + lineStart
            val characters: BreakIterator = text.characters
            // Snap to the start of the character under the touch point and select it.
            if (!characters.isBoundary(offset)) {
                offset = characters.preceding(offset)
            }
            text.start = offset
            // following gives the next character boundary, so a character made of several chars is
            // selected whole.
            text.end = characters.following(offset)
        }
        anchorStart = text.start
        anchorEnd = text.end
        selection = text
        consumeUntilUp = true
        downX = x
        downY = y
        extending = false
        // Keeps a scrolling parent from stealing the drag that follows the long press.
        view.parent?.requestDisallowInterceptTouchEvent(true)
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        actionMode = view.startActionMode(callback, ActionMode.TYPE_FLOATING)
        view.invalidate()
        return true
    }

    fun finish() {
        val mode = actionMode
        actionMode = null
        selection = null
        draggingStart = null
        extending = false
        view.parent?.requestDisallowInterceptTouchEvent(false)
        mode?.finish()
        view.invalidate()
    }

    /**
     * The handle is drawn one radius below the line's bottom, shifted one radius left of the start
     * offset or right of the end offset.
     */
    fun handle(text: PageSelectionText, start: Boolean): PointF {
        val globalOffset = if (start) text.start else text.end
        val lineIndex = text.lineForOffset(globalOffset, start)
        val line = text.lines[lineIndex]
        val bounds = lineBounds(line)
        val localOffset = (globalOffset - text.lineStarts[lineIndex]).coerceIn(0, line.text.length)
        val x = bounds.left + measure(line, localOffset)
        val offset = if (start) -radius else radius
        return PointF(x + offset, bounds.bottom + radius)
    }

    // Picks the line closest to y vertically, then the character boundary closest to x on it.
    fun offsetAt(text: PageSelectionText, x: Float, y: Float): Int {
        // Distance is zero for every line containing y, and minByOrNull keeps the first of equal
        // minima; with no lines the result is offset 0.
        val lineIndex = text.lines.indices.minByOrNull { index ->
            val bounds = lineBounds(text.lines[index])
            when {
                y < bounds.top -> bounds.top - y
                y > bounds.bottom -> y - bounds.bottom
                else -> 0f
            }
        } ?: return 0
        val line = text.lines[lineIndex]
        val localX = x - lineBounds(line).left
        // Every boundary from 0 to the line length is tried; with 10 px characters and localX 14,
        // boundary 1 (distance 4) beats boundary 2 (distance 6).
        val localOffset = (0..line.text.length).minByOrNull { abs(measure(line, it) - localX) } ?: 0
        return text.lineStarts[lineIndex] + localOffset
    }

    /**
     * Touches while a selection stands: the finger that long-pressed extends the selection from
     * the pressed character until it lifts; a press near a handle drags that end. Returns false
     * for touches it leaves to the page (a tap elsewhere ends the selection there).
     */
    fun onTouchEvent(event: MotionEvent): Boolean {
        val text = selection ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A new press means the long-press gesture is over, so only a handle grab can
                // claim this touch.
                consumeUntilUp = false
                val start = handle(text, true)
                val end = handle(text, false)
                val toStart = onTouchEventDistance(event, start)
                val toEnd = onTouchEventDistance(event, end)
                // Squared distances are compared against the squared reach, so no square root is
                // needed; ties go to the start handle.
                val reach = touchRadius * touchRadius
                // The nearer handle within reach is taken.
                val moveStart = when {
                    toStart <= reach && toStart <= toEnd -> true
                    toEnd <= reach -> false
                    else -> return false
                }
                draggingStart = moveStart
                // The finger keeps its distance from the point between the characters, which sits
                // one radius beside the handle and just inside the line above it.
                val point = if (moveStart) start else end
                dragOffsetX = point.x + (if (moveStart) radius else -radius) - event.x
                // The handle point sits at bottom plus radius, so subtracting radius and one more
                // pixel lands at bottom - 1, which offsetAt resolves to the handle's own line.
                dragOffsetY = point.y - radius - 1f - event.y
                view.parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val moveStart = draggingStart
                if (moveStart != null) {
                    // Adding the stored offset keeps the point under the handle at the same spot
                    // relative to the finger throughout the drag.
                    text.moveHandle(offsetAt(text, event.x + dragOffsetX, event.y + dragOffsetY), moveStart)
                    selectionChanged(true)
                    return true
                }
                if (!consumeUntilUp) return false
                // Moves within touch slop are swallowed without change until extension starts;
                // after that, slop is no longer checked.
                if (!extending && abs(event.x - downX) < touchSlop && abs(event.y - downY) < touchSlop) return true
                extending = true
                // From the pressed character toward the finger, on either side of it.
                val offset = offsetAt(text, event.x, event.y)
                // Resetting to the anchor each move lets the selection shrink back when the finger
                // returns toward the pressed character.
                text.start = anchorStart
                text.end = anchorEnd
                // The start end moves when the finger lies before the anchor, otherwise the end,
                // so the pressed character stays selected either way.
                text.moveHandle(offset, offset < anchorStart)
                selectionChanged(true)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The lift is reported as consumed only when this gesture was a handle drag or the
                // long press.
                val consumed = draggingStart != null || consumeUntilUp
                draggingStart = null
                consumeUntilUp = false
                extending = false
                return consumed
            }
        }
        return draggingStart != null || consumeUntilUp
    }

    fun selectedRects(text: PageSelectionText): List<RectF> {
        return text.lines.mapIndexedNotNull { index, line ->
            val lineStart = text.lineStarts[index]
            // Clamped per line: a line starting at 10 with length 5 and selection 12..30 yields
            // 2..5; lines outside the selection get start >= end and are skipped.
            val start = (text.start - lineStart).coerceAtLeast(0)
            val end = (text.end - lineStart).coerceAtMost(line.text.length)
            if (start >= end) return@mapIndexedNotNull null
            val bounds = lineBounds(line)
            RectF(
                bounds.left + measure(line, start),
                bounds.top,
                bounds.left + measure(line, end),
                bounds.bottom
            )
        }
    }

    /**
     * Hiding the toolbar briefly lets it reappear at the new content rect; select all passes false
     * and keeps it in place.
     */
    fun selectionChanged(allowReposition: Boolean) {
        if (allowReposition) {
            actionMode?.hide(ViewConfiguration.getDefaultActionModeHideDuration())
        }
        actionMode?.invalidateContentRect()
        view.invalidate()
    }

    val callback = object : ActionMode.Callback2() {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            menu.add(0, android.R.id.copy, 0, android.R.string.copy)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            menu.add(0, android.R.id.selectAll, 1, android.R.string.selectAll)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            return true
        }

        // The menu is fixed at creation, so nothing is updated here.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            val text = selection ?: return false
            return when (item.itemId) {
                android.R.id.selectAll -> {
                    text.start = 0
                    text.end = text.text.length
                    selectionChanged(false)
                    true
                }
                android.R.id.copy -> {
                    val clipboard = view.context.getSystemService(ClipboardManager::class.java)
                    clipboard.setPrimaryClip(
                        ClipData.newPlainText(
                            null,
                            text.text.substring(text.start, text.end)
                        )
                    )
                    // finish clears actionMode before ending the mode, so the resulting
                    // onDestroyActionMode only repeats the clearing.
                    finish()
                    true
                }
                else -> false
            }
        }

        // Also runs when the system dismisses the toolbar, clearing the selection like finish but
        // leaving extending and consumeUntilUp to the next lift.
        override fun onDestroyActionMode(mode: ActionMode) {
            actionMode = null
            selection = null
            draggingStart = null
            view.parent?.requestDisallowInterceptTouchEvent(false)
            view.invalidate()
        }

        override fun onGetContentRect(mode: ActionMode, view: View, outRect: Rect) {
            val text = selection ?: return
            val bounds = RectF()
            // The empty starting rect is replaced by the first highlight, and roundOut widens the
            // union to whole pixels.
            selectedRects(text).forEach(bounds::union)
            bounds.roundOut(outRect)
        }
    }

    companion object {
        @JvmStatic
        fun onTouchEventDistance(event: MotionEvent, point: PointF): Float {
            val dx = point.x - event.x
            val dy = point.y - event.y
            return dx * dx + dy * dy
        }
    }
}
