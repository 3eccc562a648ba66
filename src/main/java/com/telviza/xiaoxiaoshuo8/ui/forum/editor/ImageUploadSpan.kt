/*
 * Draws a rounded pill containing label in place of the spanned text. getSize reports a width of
 * the label plus one text size and fills the caller's font metrics from the paint, so the line
 * height stays as for plain text. draw reuses getSize for the pill width, paints the background
 * and then the label, and puts the paint's color and style back afterwards.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum.editor

import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.text.style.ReplacementSpan
import kotlin.math.ceil

class ImageUploadSpan(
    val foreground: Int,
    val background: Int,
    val label: String,
) : ReplacementSpan() {
    init {
        // Span content descriptions exist only from API 30 (R), so older devices get no accessible
        // label here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) contentDescription = label
    }

    override fun getSize(
        paint: Paint,
        text: CharSequence,
        start: Int,
        end: Int,
        fontMetrics: Paint.FontMetricsInt?,
    ): Int {
        paint.getFontMetricsInt(fontMetrics)
        // The extra textSize is half a text size of padding on each side: a 40px label at textSize
        // 20 gives a width of 60.
        return ceil(paint.measureText(label) + paint.textSize).toInt()
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint,
    ) {
        val color = paint.color
        val style = paint.style
        val padding = paint.textSize / 2f
        // Null metrics here stops the width lookup from overwriting any font metrics.
        val width = getSize(paint, text, start, end, null).toFloat()
        paint.style = Paint.Style.FILL
        paint.color = background
        // The pill runs from ascent to descent around the baseline y rather than from top to
        // bottom, with corner radius textSize / 4 (padding / 2).
        canvas.drawRoundRect(
            x,
            y.toFloat() + paint.ascent(),
            x + width,
            y.toFloat() + paint.descent(),
            padding / 2f,
            padding / 2f,
            paint,
        )
        paint.color = foreground
        canvas.drawText(label, x + padding, y.toFloat(), paint)
        // The paint belongs to the caller, so color and style must go back to their earlier values
        // or the following text would draw in the pill colors.
        paint.color = color
        paint.style = style
    }
}
