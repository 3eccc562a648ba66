package com.telviza.xiaoxiaoshuo8.ui.reader

import android.text.TextPaint

/** Line metrics with a configurable reader multiplier. */
class PaintTextMeasurer(
    val paint: TextPaint,
    val lineSpacingMultiplier: Float,
) {
    /** Distance from a line's top edge to its text baseline. */
    val baselineOffset: Float
        get() {
            val lineHeight = (paint.descent() - paint.ascent()) * lineSpacingMultiplier
            // Extra space from the multiplier is split evenly above and below the glyphs. With
            // ascent -20, descent 5 and multiplier 1.5, the line is 37.5, so the baseline sits at
            // 20 + 6.25 = 26.25.
            return (-paint.ascent()) + (lineHeight - (paint.descent() - paint.ascent())) / 2f
        }

    /** A stable identity for any live setting that changes measurement. */
    val signature: String
        get() = "${paint.textSize}|${paint.typeface?.hashCode() ?: 0}|" +
            "${paint.isFakeBoldText}|$lineSpacingMultiplier"

    fun breakText(text: String, index: Int, width: Float): Int {
        if (index >= text.length) return 0
        val raw = paint.breakText(text, index, text.length, true, width, null)
        // Take at least one character, so callers always advance even when nothing fits.
        if (raw <= 0) return 1
        val next = index + raw
        // Punctuation that must not start a line; it is pulled back together with the previous character.
        val forbiddenStart = "，。、；：？！）】」』”’%》"
        // Requiring raw > 1 means the pullback never returns 0.
        return if (next < text.length && text[next] in forbiddenStart && raw > 1) raw - 1 else raw
    }
}
