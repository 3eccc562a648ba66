/*
 * Draws one vertical connector from the post author's avatar down to each visible comment's
 * avatar, painted beneath the child views. onLayout rebuilds the path, plus an occlusion rectangle
 * covering the quote blocks and the post content children above the comment section. dispatchDraw
 * then strokes the path clipped to skip that rectangle and a small gap. Views are looked up once
 * in onFinishInflate, so the inflated hierarchy must contain the expected IDs before layout runs.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.telviza.xiaoxiaoshuo8.R
import kotlin.math.max

/**
 * 从楼主头像中心往下画一根竖线，连到每条可见点评的头像。
 *
 * 线在子 View 之前绘制，并避开正文所占的区域。
 */
internal class PostCommentLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val density = resources.displayMetrics.density

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.tertiary)
        // Set after color, which carries its own alpha, so the line is always drawn at 110 of 255
        // opacity.
        alpha = 110
        strokeWidth = 1.5f * density
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    /** 连接线路径。 */
    private val connector = Path()

    /** 楼主的头像。 */
    private lateinit var authorAvatar: View

    /** 引用块区域。 */
    private lateinit var quoteBlocks: View

    /** 帖子正文容器。 */
    private lateinit var postContent: LinearLayout

    private lateinit var commentSection: View

    private lateinit var comments: LinearLayout

    /** 正文占据的区域，连接线在此区域内不绘制。 */
    private val occlusion = Rect()

    /**
     * Scratch rectangle reused for every view measured during layout, so no rectangles are
     * allocated there.
     */
    private val bounds = Rect()

    override fun onFinishInflate() {
        super.onFinishInflate()
        authorAvatar = findViewById<View>(R.id.post_header).findViewById(R.id.avatar)
        quoteBlocks = findViewById(R.id.quote_blocks)
        postContent = findViewById(R.id.post_content)
        commentSection = findViewById(R.id.comment_section)
        comments = findViewById(R.id.comments)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Path and occlusion are reset on every layout, so stale lines disappear when comments are
        // hidden or removed.
        connector.rewind()
        occlusion.setEmpty()
        if (commentSection.visibility != VISIBLE || comments.childCount == 0) {
            invalidate(); return
        }
        // y 记录上一段连线的终点（头像底部）
        bounds.set(0, 0, authorAvatar.width, authorAvatar.height)
        offsetDescendantRectToMyCoords(authorAvatar, bounds)
        // Every segment is vertical at this x. Example: author avatar bottom 40, comment avatars
        // spanning 200–230 and 300–330 give segments 40→200 and 230→300.
        val x = bounds.exactCenterX()
        var y = bounds.bottom.toFloat()
        for (i in 0 until comments.childCount) {
            val child = comments.getChildAt(i)
            if (child.visibility != VISIBLE) continue
            val dot = child.findViewById<View?>(R.id.avatar) ?: continue
            bounds.set(0, 0, dot.width, dot.height)
            offsetDescendantRectToMyCoords(dot, bounds)
            // A segment is added only when this avatar starts below the previous end, so
            // overlapping avatars add no line.
            if (bounds.top.toFloat() > y) {
                connector.moveTo(x, y)
                connector.lineTo(x, bounds.top.toFloat())
            }
            // max keeps y from moving upward if a later avatar sits higher.
            y = max(y, bounds.bottom.toFloat())
        }
        if (connector.isEmpty) {
            invalidate(); return
        }
        includeOccluder(quoteBlocks)
        // The union of separate rectangles is their bounding box, so any space between these
        // children is also left undrawn.
        for (i in 0 until postContent.childCount) {
            val child = postContent.getChildAt(i)
            // 评论区之前的正文子 View 都算作遮挡
            if (child === commentSection) break
            includeOccluder(child)
        }
        invalidate()
    }

    /** 把可见子 View 的区域并入遮挡区。 */
    private fun includeOccluder(view: View) {
        if (view.visibility != VISIBLE || view.width == 0 || view.height == 0) return
        bounds.set(0, 0, view.width, view.height)
        offsetDescendantRectToMyCoords(view, bounds)
        occlusion.union(bounds)
    }

    override fun dispatchDraw(canvas: Canvas) {
        if (!connector.isEmpty) {
            if (occlusion.isEmpty) {
                canvas.drawPath(connector, linePaint)
            } else {
                // 在遮挡区上下各留 2dp 间隙，其余部分绘制连线。
                val gap = 2 * density
                val save = canvas.save()
                // Example: density 2 gives gap 4; with occlusion 100–300 the path shows only for y
                // below 96 and above 304.
                canvas.clipRect(0f, 0f, width.toFloat(), occlusion.top - gap)
                canvas.drawPath(connector, linePaint)
                canvas.restoreToCount(save)
                val save2 = canvas.save()
                canvas.clipRect(0f, occlusion.bottom + gap, width.toFloat(), height.toFloat())
                canvas.drawPath(connector, linePaint)
                canvas.restoreToCount(save2)
            }
        }
        // Drawn before the children so avatars and content paint over the line.
        super.dispatchDraw(canvas)
    }
}
