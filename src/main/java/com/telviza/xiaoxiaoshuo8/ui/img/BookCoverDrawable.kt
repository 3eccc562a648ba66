/*
 * Draws a generated book cover from a title and author on a fixed 160×216 design grid, then scales
 * it to whatever bounds it is given. The title layout and the shortened author line are built once
 * in the constructor and reused on every draw. All four paints share alpha and color-filter
 * changes, so the whole cover fades or tints together.
 */
package com.telviza.xiaoxiaoshuo8.ui.img

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils

import com.telviza.xiaoxiaoshuo8.R

/**
 * 按书名与作者在 160×216 的画布上绘制的封面，绘制时缩放到 bounds。
 */
internal class BookCoverDrawable(
    context: Context,
    title: String,
    author: String,
) : Drawable() {

    private val background = Paint().apply {
        color = context.getColor(R.color.surface_container_high)
    }

    private val accent = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.secondary)
    }

    private val ink = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.on_surface)
        textSize = 19f
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    private val caption = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.text_secondary)
        textSize = 11f
    }

    /**
     * The title wraps to a 120-unit column, up to four lines, and ends with an ellipsis. It is
     * fixed at construction, so a new title needs a new drawable.
     */
    private val titleLayout = StaticLayout.Builder.obtain(title, 0, title.length, ink, 120)
        .setAlignment(Layout.Alignment.ALIGN_CENTER)
        .setIncludePad(false)
        .setLineSpacing(3f, 1f)
        .setMaxLines(4)
        .setEllipsize(TextUtils.TruncateAt.END)
        .build()

    private val authorText: String =
        TextUtils.ellipsize(author, caption, 120f, TextUtils.TruncateAt.END).toString()

    override fun draw(canvas: Canvas) {
        val save = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // The axes scale independently. For example, 80×108 bounds give 0.5 on both axes, while
        // 160×108 bounds squash the cover vertically to half height.
        val sx = bounds.width() / 160f
        val sy = bounds.height() / 216f
        canvas.scale(sx, sy)

        canvas.drawRect(0f, 0f, 160f, 216f, background)
        canvas.drawRect(0f, 0f, 5f, 216f, accent)
        canvas.drawRect(66f, 30f, 94f, 32f, accent)

        val tSave = canvas.save()
        // Centers the title block on y=105. For example, a 50-unit-high layout starts at y=80.
        val titleY = 105f - titleLayout.height / 2f
        canvas.translate(22f, titleY)
        titleLayout.draw(canvas)
        canvas.restoreToCount(tSave)

        caption.textAlign = Paint.Align.CENTER
        // The center x of 82 matches the title column's center, 22 + 120/2, so author and title
        // line up.
        canvas.drawText(authorText, 82f, 185f, caption)

        canvas.restoreToCount(save)
    }

    override fun setAlpha(alpha: Int) {
        for (p in listOf<Paint>(background, accent, ink, caption)) p.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        for (p in listOf<Paint>(background, accent, ink, caption)) p.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun getIntrinsicWidth(): Int = 160

    override fun getIntrinsicHeight(): Int = 216
}
