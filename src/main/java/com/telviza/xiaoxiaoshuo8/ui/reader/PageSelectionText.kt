package com.telviza.xiaoxiaoshuo8.ui.reader

import java.text.BreakIterator
import java.util.Locale

/** One contiguous, normalized text field per page, whose offsets exactly match per-line source offsets. */
class PageSelectionText(val lines: List<ReaderLine>) {
    val text: String
    val lineStarts = IntArray(lines.size)
    val characters = BreakIterator.getCharacterInstance(Locale.ROOT)
    var start = 0
    var end = 0

    init {
        val combined = StringBuilder()
        lines.forEachIndexed { index, line ->
            if (index > 0) {
                // Original newlines are stripped by layout. Preserve paragraph boundaries without
                // multiplying blank paragraphs; middle and trailing wraps intentionally have no newline.
                if (line.isParagraphStart || line.isTitle != lines[index - 1].isTitle) combined.append('\n')
            }
            lineStarts[index] = combined.length
            combined.append(line.text)
        }
        text = combined.toString()
        characters.setText(text)
    }

    fun lineForOffset(offset: Int, start: Boolean): Int {
        val value = if (!start && offset > 0) offset - 1 else offset
        return lineStarts.indices.lastOrNull { lineStarts[it] <= value } ?: 0
    }

    fun moveHandle(offset: Int, moveStart: Boolean) {
        // An empty text or a collapsed selection has no handles to move.
        if (text.isEmpty() || start == end) return
        var target = offset.coerceIn(0, text.length)
        // Snap to a grapheme boundary, moving the start outward backward and the end outward
        // forward, so a handle never splits a character cluster.
        if (!characters.isBoundary(target)) {
            target = if (moveStart) characters.preceding(target) else characters.following(target)
        }
        if (moveStart) {
            // Keep at least one character between the start and end handles.
            val minimum = characters.preceding(end)
            start = target.coerceAtMost(minimum)
        } else {
            val minimum = characters.following(start)
            end = target.coerceAtLeast(minimum)
        }
    }
}
