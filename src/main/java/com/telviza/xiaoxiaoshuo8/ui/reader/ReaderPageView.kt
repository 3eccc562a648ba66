/*
 * Draws one page of laid-out reader text and turns touches into page turns, taps and text
 * selection. The host passes in the current, previous and next pages and a footer through
 * setPages, and it sets spec, colours and mode. onTouchEvent offers every event to the selection
 * first, then to the GestureDetector for taps and long presses, and then tracks a horizontal drag
 * in a ReaderTurnGesture. In Cover mode, onDraw uses that drag state to slide one page over
 * another. Turns and taps are reported through the onTurn and onTap callbacks.
 */
package com.telviza.xiaoxiaoshuo8.ui.reader

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextPaint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.telviza.xiaoxiaoshuo8.data.local.PageTurnMode
import kotlin.math.abs

/**
 * 翻页模式的页面：按 [spec] 的测量器画当前页的行与页脚。
 * 点左三分之一向前翻、右三分之一向后翻、中间切换菜单栏；横向拖动翻页（[ReaderTurnGesture]），
 * 覆盖模式下页面跟着手指移动，无动画模式松手即换页；长按选字，拖动两端的把手改选区（[ReaderPageSelection]）。
 */
class ReaderPageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /** 当前排版参数；由阅读页在 pushLayoutSpec 时设置。 */
    var spec: LayoutSpec? = null
        set(value) {
            field = value
            invalidate()
        }
    var textColor: Int = 0xFF333333.toInt()
    /** 页面底色：覆盖翻页时移动的页面用它盖住下面的页。 */
    var pageColor: Int = 0xFFFFFFFF.toInt()
    var mode: PageTurnMode = PageTurnMode.Cover
    var onTurn: ((forward: Boolean) -> Unit)? = null
    var onTap: (() -> Unit)? = null
    var onSizeChange: (() -> Unit)? = null

    private var page: ReaderPage? = null
    private var prev: ReaderPage? = null
    private var next: ReaderPage? = null
    private var footer = ""
    /**
     * The footer is 12 sp, scaled by the user's font-size setting.
     */
    private val footerPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 12f * resources.displayMetrics.scaledDensity }
    private val fillPaint = Paint()

    /**
     * The selection gets line rectangles from lineBounds and the width of a line's first `end`
     * characters from the matching measurer's paint. That width is 0 when no spec is set.
     */
    internal val selection = ReaderPageSelection(this, ::lineBounds) { line, end ->
        measurerOf(line)?.paint?.measureText(line.text, 0, end) ?: 0f
    }

    /** 进行中的拖动翻页；[dragDistance] 是手指朝翻页方向走过的距离。 */
    private var turn: ReaderTurnGesture? = null
    private var dragDistance = 0f
    private var downX = 0f
    private var downY = 0f
    /**
     * The same threshold starts a drag and decides whether a drag is drawing back.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        // An open selection takes the tap to end itself. Otherwise the thirds decide: on a 900 px
        // view, x < 300 turns back, x > 600 turns forward, and anything between is a plain tap.
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            when {
                selection.selection != null -> selection.finish()
                e.x < width / 3f -> onTurn?.invoke(false)
                e.x > width * 2f / 3f -> onTurn?.invoke(true)
                else -> onTap?.invoke()
            }
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            if (turn == null) selection.begin(page, e.x, e.y)
        }
    })

    /** 画 [page]；[prev]/[next] 是相邻的页，覆盖翻页拖动时画在它下面或从旁边盖上来。 */
    fun setPages(page: ReaderPage?, prev: ReaderPage?, next: ReaderPage?, footer: String) {
        // A selection belongs to one page, so it is dropped when a different page arrives.
        if (page != this.page) selection.finish()
        this.page = page
        this.prev = prev
        this.next = next
        this.footer = footer
        invalidate()
    }

    private fun measurerOf(line: ReaderLine): PaintTextMeasurer? = spec?.let { if (line.isTitle) it.titleMeasurer else it.measurer }

    /**
     * The height is the font's ascent-to-descent span times the line spacing multiplier. Without a
     * spec the rectangle is empty.
     */
    private fun lineBounds(line: ReaderLine): RectF {
        val paint = measurerOf(line)?.paint ?: return RectF()
        val left = paddingLeft + line.x
        val top = paddingTop + line.y
        val height = (paint.descent() - paint.ascent()) * (measurerOf(line)?.lineSpacingMultiplier ?: 1f)
        return RectF(left, top, left + paint.measureText(line.text), top + height)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        onSizeChange?.invoke()
    }

    /**
     * Returns true for every event so the view keeps getting the rest of the gesture. The
     * GestureDetector sees every event that the selection does not take.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (selection.onTouchEvent(event)) return true
        gestures.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                // Each new touch starts without a turn, so a leftover gesture cannot carry over.
                turn = null
                dragDistance = 0f
            }
            MotionEvent.ACTION_MOVE -> drag(event.x - downX, event.y - downY)
            MotionEvent.ACTION_UP -> release(true)
            MotionEvent.ACTION_CANCEL -> release(false)
        }
        return true
    }

    /** 横向走过触摸阈值（且多于纵向）时开始一次翻页：向左拖往后翻，向右拖往前翻。 */
    private fun drag(dx: Float, dy: Float) {
        // A turn starts only once, when no selection is open and horizontal movement has passed
        // the slop and is larger than the vertical. A negative dx (leftward) means forward.
        val gesture = turn ?: run {
            if (selection.selection != null || abs(dx) < touchSlop || abs(dx) < abs(dy)) return
            ReaderTurnGesture(dx < 0).also { turn = it }
        }
        // travelled is positive in the turn's direction. For example, forward with slop 16: dx
        // going to -200 and then back to -150 gives extreme 200 and travelled 150. The gap of 50
        // exceeds 16, so reversing becomes true.
        val travelled = if (gesture.forward) -dx else dx
        gesture.extreme = maxOf(gesture.extreme, travelled)
        // Drawing the finger back from the farthest point by more than the slop calls the turn off.
        gesture.reversing = gesture.extreme - travelled > touchSlop
        // The distance is clamped to 0 through the view width, so the sliding page never moves
        // past the edge.
        dragDistance = travelled.coerceIn(0f, width.toFloat())
        // Only Cover mode redraws during the drag. Other modes keep showing the current page until
        // release.
        if (mode == PageTurnMode.Cover) invalidate()
    }

    private fun release(commit: Boolean) {
        val gesture = turn ?: return
        turn = null
        dragDistance = 0f
        invalidate()
        // ACTION_CANCEL and a reversed drag end the gesture without turning.
        if (commit && !gesture.reversing) onTurn?.invoke(gesture.forward)
    }

    override fun onDraw(canvas: Canvas) {
        val gesture = turn
        if (gesture == null || mode != PageTurnMode.Cover) {
            drawPage(canvas, page, footer, true)
            return
        }
        // 覆盖：往后翻时当前页随手指移出、露出下一页；往前翻时上一页随手指从左边盖上来。
        val (under, over, offset) = if (gesture.forward) {
            Triple(next, page, -dragDistance)
        } else {
            Triple(page, prev, dragDistance - width)
        }
        // The current page uses the footer passed to setPages, and a neighbouring page uses its
        // own. Only the current page shows the selection.
        drawPage(canvas, under, if (under === page) footer else under?.footer.orEmpty(), under === page)
        canvas.save()
        canvas.translate(offset, 0f)
        fillPaint.color = pageColor
        // The sliding page is filled with pageColor first, so it hides the page underneath.
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), fillPaint)
        drawPage(canvas, over, if (over === page) footer else over?.footer.orEmpty(), over === page)
        canvas.restore()
    }

    private fun drawPage(canvas: Canvas, page: ReaderPage?, footer: String, current: Boolean) {
        val lines = page?.lines ?: return
        val text = selection.selection?.takeIf { current }
        if (text != null) {
            // The highlight is the text colour at a low alpha, keeping its RGB bits.
            selection.paint.color = (textColor and 0x00FFFFFF) or 0x33000000
            selection.selectedRects(text).forEach { canvas.drawRect(it, selection.paint) }
        }
        for (line in lines) {
            val measurer = measurerOf(line) ?: continue
            measurer.paint.color = textColor
            canvas.drawText(line.text, paddingLeft + line.x, paddingTop + line.y + measurer.baselineOffset, measurer.paint)
        }
        // The footer is drawn in the text colour at partial alpha, with its baseline halfway into
        // the bottom padding.
        footerPaint.color = (textColor and 0x00FFFFFF) or 0x99000000.toInt()
        canvas.drawText(footer, paddingLeft.toFloat(), height - paddingBottom / 2f, footerPaint)
        if (text != null) {
            selection.paint.color = textColor
            // Draws a handle at the start and at the end of the selection.
            for (start in listOf(true, false)) {
                val point = selection.handle(text, start)
                canvas.drawCircle(point.x, point.y, selection.radius, selection.paint)
            }
        }
    }
}
