/*
 * Splits three paragraphs into 300 by 400 pages under a title: an indented line, a line repeated
 * eight times, and a single space. Rejoining the lines per paragraph must give the trimmed text,
 * and every charOffset must index the line's own text. No line may start with ， or 。, each page's
 * last line must end within 400, and page indexes must run 0, 1, 2 and on.
 */
package com.telviza.xiaoxiaoshuo8.ui.reader

import android.graphics.Paint
import android.text.TextPaint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Page mode rests on these: no text lost or reordered, offsets that point back into the paragraph, pages that fit. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PageSplitterTest {
    @Test
    fun linesKeepEveryCharacterAtItsOffsetAndPagesFitTheHeight() {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 40f }
        val measurer = PaintTextMeasurer(paint, 1.5f)
        val paragraphs = listOf("  春眠不觉晓，处处闻啼鸟。", "夜来风雨声，花落知多少。".repeat(8), " ")
        val pages = PageSplitter(300f, 400f, measurer, 20f, 30f, measurer).split("u", "标题", paragraphs)
        assertTrue(pages.size > 1)
        val lines = pages.flatMap { it.lines }
        paragraphs.forEachIndexed { index, paragraph ->
            val own = lines.filter { it.paragraphIndex == index }
            // The lone-space paragraph trims to an empty string, so it may yield no visible text.
            assertEquals(paragraph.trim(), own.joinToString("") { it.text })
            own.forEach { assertEquals(it.text, paragraph.substring(it.charOffset, it.charOffset + it.text.length)) }
        }
        assertTrue(lines.none { it.text.first() in "，。" })
        // The line height the measurer implies: descent minus ascent, times the 1.5 spacing given
        // to PaintTextMeasurer.
        val lineHeight = (paint.descent() - paint.ascent()) * 1.5f
        pages.forEach { page -> assertTrue(page.lines.last().y + lineHeight <= 400f) }
        assertEquals(List(pages.size) { it }, pages.map { it.index })
    }
}
