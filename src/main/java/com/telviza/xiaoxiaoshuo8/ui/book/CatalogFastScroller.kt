/*
 * A view laid over the catalog list that draws a scroll track and thumb from the attached
 * RecyclerView's scroll metrics and lets a drag on its right edge jump the list. scrollListener
 * and layoutListener only call invalidate, so the thumb follows the list once they are attached to
 * it. dragPosition links touch and drawing: onTouchEvent sets it to the adapter row under the
 * finger, and onDraw asks labelProvider for that row's bubble text. It stays -1 when no drag is
 * active.
 */
package com.telviza.xiaoxiaoshuo8.ui.book

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telviza.xiaoxiaoshuo8.R
import kotlin.math.roundToInt

/**
 * 目录的快速滚动条：盖在列表上，右侧画轨道与滑块；按住右缘拖动时按比例跳到对应行，
 * 并在滑块旁画出 [labelProvider] 给出的气泡文字。列表不到两屏时不显示。
 */
class CatalogFastScroller @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {
    /**
     * Pixels per dp, used to scale every size drawn below.
     */
    private val density = resources.displayMetrics.density
    val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.primary) }
    val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x22000000 }
    val bubblePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.primary) }
    val bubbleTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 14f * resources.displayMetrics.scaledDensity
    }
    var recycler: RecyclerView? = null
    /**
     * The default returns null, so no bubble is drawn until the owner supplies labels.
     */
    var labelProvider: (Int) -> String? = { null }
    val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = invalidate()
    }
    val layoutListener = OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> invalidate() }
    private var dragPosition = -1

    /**
     * The scroller appears only when the total content is more than twice the visible extent. For
     * example, a range of 3000 with an extent of 1000 qualifies, but 1800 with 1000 does not.
     */
    private fun scrollable(): Boolean =
        recycler?.let { it.computeVerticalScrollRange() > it.computeVerticalScrollExtent() * 2 } == true

    override fun onDraw(canvas: Canvas) {
        val list = recycler ?: return
        if (!scrollable()) return
        val right = width - 4 * density
        val thumbHeight = 40 * density
        canvas.drawRect(right - 4 * density, 0f, right, height.toFloat(), trackPaint)
        val range = list.computeVerticalScrollRange() - list.computeVerticalScrollExtent()
        // Maps scroll progress onto the free track height. Offset 500 of range 2000 on an 840px
        // view with an 80px thumb (density 2) gives 500 / 2000 × 760 = 190px.
        val top = list.computeVerticalScrollOffset().toFloat() / range * (height - thumbHeight)
        canvas.drawRoundRect(right - 6 * density, top, right + 2 * density, top + thumbHeight, 4 * density, 4 * density, thumbPaint)
        val label = if (dragPosition >= 0) labelProvider(dragPosition) else null
        if (label != null) {
            val textWidth = bubbleTextPaint.measureText(label)
            val bubbleRight = right - 16 * density
            val centerY = top + thumbHeight / 2
            canvas.drawRoundRect(bubbleRight - textWidth - 24 * density, centerY - 20 * density, bubbleRight, centerY + 20 * density, 8 * density, 8 * density, bubblePaint)
            // Shifting the baseline by half of ascent plus descent centres the text vertically on
            // the thumb's middle.
            canvas.drawText(label, bubbleRight - textWidth - 12 * density, centerY - (bubbleTextPaint.ascent() + bubbleTextPaint.descent()) / 2, bubbleTextPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val list = recycler ?: return false
        if (!scrollable()) return false
        when (event.actionMasked) {
            // Only presses on the right edge start a drag; the rest go through to the list.
            MotionEvent.ACTION_DOWN -> if (event.x < width - 32 * density) return false else parent?.requestDisallowInterceptTouchEvent(true)
            // Ending a drag clears dragPosition, so the bubble disappears on the next draw.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragPosition = -1
                invalidate()
                return true
            }
        }
        val count = list.adapter?.itemCount ?: 0
        // An empty adapter still consumes the event but moves nothing.
        if (count == 0) return true
        // The fraction of the height picks the row. y = 420 on an 840px view over 101 rows gives
        // 0.5 × 100 = row 50. Touches outside the view clamp to the first or last row.
        dragPosition = ((event.y / height).coerceIn(0f, 1f) * (count - 1)).roundToInt()
        (list.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(dragPosition, 0)
        invalidate()
        return true
    }
}
