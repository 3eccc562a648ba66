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

/**
 * 翻页模式的页面：按 [spec] 的测量器画当前页的行与页脚。
 * 点左三分之一向前翻、右三分之一向后翻、中间切换菜单栏；长按选字（[ReaderPageSelection]）。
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
    var onTurn: ((forward: Boolean) -> Unit)? = null
    var onTap: (() -> Unit)? = null
    var onSizeChange: (() -> Unit)? = null

    private var page: ReaderPage? = null
    private var footer = ""
    private val footerPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 12f * resources.displayMetrics.scaledDensity }

    private val selection = ReaderPageSelection(this, ::lineBounds) { line, end ->
        measurerOf(line)?.paint?.measureText(line.text, 0, end) ?: 0f
    }

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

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
            selection.begin(page, e.x, e.y)
        }
    })

    /** 只画 [page]；[prev]/[next] 是翻页时相邻的页，此视图直接切换，不做动画。 */
    fun setPages(page: ReaderPage?, prev: ReaderPage?, next: ReaderPage?, footer: String) {
        if (page != this.page) selection.finish()
        this.page = page
        this.footer = footer
        invalidate()
    }

    private fun measurerOf(line: ReaderLine): PaintTextMeasurer? = spec?.let { if (line.isTitle) it.titleMeasurer else it.measurer }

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

    override fun onTouchEvent(event: MotionEvent): Boolean = gestures.onTouchEvent(event) || super.onTouchEvent(event)

    override fun onDraw(canvas: Canvas) {
        val lines = page?.lines ?: return
        selection.selection?.let { text ->
            selection.paint.color = (textColor and 0x00FFFFFF) or 0x33000000
            selection.selectedRects(text).forEach { canvas.drawRect(it, selection.paint) }
        }
        for (line in lines) {
            val measurer = measurerOf(line) ?: continue
            measurer.paint.color = textColor
            canvas.drawText(line.text, paddingLeft + line.x, paddingTop + line.y + measurer.baselineOffset, measurer.paint)
        }
        footerPaint.color = (textColor and 0x00FFFFFF) or 0x99000000.toInt()
        canvas.drawText(footer, paddingLeft.toFloat(), height - paddingBottom / 2f, footerPaint)
    }
}
