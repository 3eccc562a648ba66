/*
 * Cuts one chapter's title and paragraphs into pages of positioned ReaderLine rows that fit the
 * given width and height. The local newPage and add helpers share the current page list and a
 * vertical cursor, used. Title lines are laid out first. Then each paragraph is broken into lines
 * by the body measurer, and a page closes when the next line would cross the height. Each line
 * records its top y, its source paragraph and its offset within the raw paragraph, so page text
 * can be mapped back to the source.
 */
package com.telviza.xiaoxiaoshuo8.ui.reader

class PageSplitter(
    val width: Float,
    val height: Float,
    val measurer: PaintTextMeasurer,
    val paragraphSpacing: Float,
    val titleSpacing: Float,
    val titleMeasurer: PaintTextMeasurer,
) {

    fun split(chapterUrl: String, title: String, paragraphs: List<String>): List<ReaderPage> {
        // Unusable geometry yields no pages at all, unlike an empty chapter, which still yields
        // one blank page at the end.
        if (width <= 0f || height <= 0f) return emptyList()
        val lineHeight = (measurer.paint.descent() - measurer.paint.ascent()) * measurer.lineSpacingMultiplier
        if (lineHeight <= 0f) return emptyList()

        val indentWidth = measurer.paint.measureText("\u3000" .repeat(2))
        val pages = mutableListOf<MutableList<ReaderLine>>()
        var page = mutableListOf<ReaderLine>()
        var used = 0f

        fun newPage() {
            if (page.isNotEmpty()) pages += page
            page = mutableListOf()
            used = 0f
        }

        fun add(
            segment: String,
            indent: Float,
            startsParagraph: Boolean,
            lineIsTitle: Boolean,
            sourceParagraph: Int,
            sourceOffset: Int,
        ) {
            val itemHeight = if (lineIsTitle) {
                (titleMeasurer.paint.descent() - titleMeasurer.paint.ascent()) * titleMeasurer.lineSpacingMultiplier
            } else {
                lineHeight
            }
            if (itemHeight <= 0f) return
            // A line opens a new page only when the current page already holds something, so a
            // line taller than the page is still placed. With height 100 and lineHeight 30, lines
            // sit at 0, 30 and 60; a fourth would reach 120, so it starts the next page.
            if (used + itemHeight > height && page.isNotEmpty()) newPage()
            page += ReaderLine(segment, indent, used, startsParagraph, lineIsTitle, sourceParagraph, sourceOffset)
            used += itemHeight
        }

        if (title.isNotBlank()) {
            var titleCursor = 0
            while (titleCursor < title.length) {
                val count = titleMeasurer.breakText(title, titleCursor, width)
                val next = titleCursor + count
                add(
                    title.substring(titleCursor, next),
                    indent = 0f,
                    startsParagraph = titleCursor == 0,
                    lineIsTitle = true,
                    sourceParagraph = -1,
                    sourceOffset = 0,
                )
                titleCursor = next
            }
            // Title spacing is added outside add, so it can leave used past the height; the next
            // add then opens a new page.
            used += titleSpacing
        }

        paragraphs.forEachIndexed { paragraphIndex, rawParagraph ->
            val firstVisible = rawParagraph.indexOfFirst { !it.isWhitespace() }
            if (firstVisible < 0) return@forEachIndexed
            // Do not revive a desktop full-width indent at the active formatter's old width.
            val paragraph = rawParagraph.substring(firstVisible).trimEnd()
            // Offsets stay relative to the raw paragraph, so skipped leading whitespace still
            // counts toward sourceOffset.
            val paragraphOffset = firstVisible
            var cursor = 0
            var startsParagraph = true
            while (cursor < paragraph.length) {
                val indent = if (startsParagraph) indentWidth else 0f
                val available = width - indent
                if (available <= 0f) break
                val count = measurer.breakText(paragraph, cursor, available)
                if (count <= 0) break
                val next = cursor + count
                add(
                    paragraph.substring(cursor, next),
                    indent,
                    startsParagraph,
                    lineIsTitle = false,
                    sourceParagraph = paragraphIndex,
                    sourceOffset = paragraphOffset + cursor,
                )
                startsParagraph = false
                cursor = next
            }
            used += paragraphSpacing
            // If paragraph spacing overflows the page, the page closes now instead of carrying the
            // gap onto the next page.
            if (used > height) newPage()
        }

        if (page.isNotEmpty()) pages += page
        val total = pages.size.coerceAtLeast(1)
        return pages.mapIndexed { index, lines ->
            ReaderPage(
                lines = lines,
                chapterUrl = chapterUrl,
                chapterTitle = title,
                index = index,
                total = total,
                footer = "",
            )
        }.ifEmpty { listOf(ReaderPage(emptyList(), chapterUrl, title, 0, 1, "")) }
    }
}
