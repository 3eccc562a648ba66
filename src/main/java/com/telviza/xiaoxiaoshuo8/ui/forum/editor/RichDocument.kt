/*
 * Holds editor text as glyphs that each carry a set of formats, and turns them into bracket-tag
 * markup. The editing calls return new documents instead of changing this one. formatsAt,
 * selectedBlock and blockAt read a selection through caretIndex, which picks the glyph that a
 * collapsed caret takes its formats from. blocks() groups runs of quote or code glyphs. body()
 * makes one pass that opens and closes tags as the sorted format list changes from glyph to glyph.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum.editor

import kotlin.math.max
import kotlin.math.min

data class RichDocument(
  val glyphs: List<Glyph>
) {
  fun formatsAt(
    start: Int,
    end: Int
  ): Set<Format> {
    // Clamping lets reversed or out-of-range selections work, and it keeps the end from falling
    // below the start.
    val selectionStart = min(start, end).coerceIn(0, glyphs.size)
    val selectionEnd = max(start, end).coerceIn(selectionStart, glyphs.size)

    return if (selectionStart == selectionEnd) {
      // A collapsed selection reports the formats of the glyph chosen by caretIndex, or an empty
      // set when there is no such glyph, as in an empty document.
      glyphs.getOrNull(caretIndex(selectionStart))?.formats.orEmpty()
    } else {
      // The range is not empty here, so reduce cannot fail; the result keeps only the formats that
      // every selected glyph shares.
      glyphs.subList(selectionStart, selectionEnd)
        .map(Glyph::formats)
        .reduce { activeFormats, formats -> activeFormats.intersect(formats) }
    }
  }

  fun format(
    start: Int,
    end: Int,
    format: Format,
    enabled: Boolean
  ): RichDocument {
    // Unlike formatsAt, the bounds are not clamped; indices outside the document just match no
    // glyph.
    val selectionStart = min(start, end)
    val selectionEnd = max(start, end)
    return RichDocument(
      glyphs.mapIndexed { index, glyph ->
        if (index in selectionStart until selectionEnd) {
          glyph.copy(formats = glyph.formats.changeFormats(format, enabled))
        } else {
          glyph
        }
      }
    )
  }

  /** Replaces [count] glyphs from [start] with [inserted]. */
  fun replace(inserted: List<Glyph>, start: Int, count: Int): RichDocument =
    RichDocument(glyphs.subList(0, start) + inserted + glyphs.subList(start + count, glyphs.size))

  fun selectedBlock(
    start: Int,
    end: Int
  ): BlockRange? {
    if (start == end) return blockAt(start)
    val selectionStart = minOf(start, end)
    val selectionEnd = maxOf(start, end)
    // The last block that overlaps the selection.
    return blocks().lastOrNull { block ->
      block.start < selectionEnd && block.end > selectionStart
    }
  }

  fun blockAt(position: Int): BlockRange? {
    val index = caretIndex(position)
    return blocks().firstOrNull { block -> index in block.start until block.end }
  }

  fun blocks(): List<BlockRange> {
    val result = ArrayList<BlockRange>()
    var index = 0
    while (index < glyphs.size) {
      // A glyph starts a block only if it has a quote or code format, and the first such format
      // decides the tag.
      val tag = glyphs[index].formats.firstOrNull(Format::isBlock)?.tag
      if (tag == null) {
        index++
        continue
      }

      var end = index + 1
      // The run grows while the next glyph has any format with the same tag, whatever its value;
      // for example, quoted "ab" followed by plain "c" gives BlockRange(quote, 0, 2).
      while (end < glyphs.size && glyphs[end].formats.isNotEmpty() && glyphs[end].formats.any { it.tag == tag }) {
        end++
      }
      result += BlockRange(tag, index, end)
      index = end
    }
    return result
  }

  // A caret right after a line break outside any block belongs to the next line.
  fun caretIndex(position: Int): Int {
    if (position == 0) return position
    val previousIndex = position - 1
    val previous = glyphs.getOrNull(previousIndex)
    // For "a\nb" at position 2, a plain '\n' gives index 2, so the caret reads 'b'; if the '\n' is
    // quoted, it gives index 1 and the caret stays in the quote.
    return if (previous?.char == '\n' && previous.formats.none(Format::isBlock)) {
      position
    } else {
      previousIndex
    }
  }

  fun body(): EditorBody {
    val builder = StringBuilder()
    val pendingImages = ArrayList<EditorBody.PendingImage>()
    var activeFormats = emptyList<Format>()

    glyphs.forEach { glyph ->
      val formats =
        glyph.formats.normalizeFormats()
          .sortedWith(
            compareBy<Format>(
              {
                when (it.tag) {
                  "quote" -> 0
                  "code" -> 1
                  "color" -> 4
                  "size" -> 5
                  else -> 8
                }
              },
              { it.tag == "code" }
            )
          )

      val comparison = activeFormats.zip(formats)
      // Tags in the shared prefix stay open, and the rest are closed in reverse and then reopened;
      // going from [b, i] to [b] keeps 1 and appends only [/i].
      val keep = comparison.takeWhile { it.first == it.second }.size
      activeFormats.drop(keep).reversed().forEach { builder.append(it.close) }
      formats.drop(keep).forEach { builder.append(it.open) }
      // The offset is taken before this glyph's text is appended, so it marks where that text
      // starts in the output.
      glyph.pendingId?.let { pendingImages += EditorBody.PendingImage(it, builder.length) }
      builder.append(glyph.atom ?: glyph.char.toString())
      activeFormats = formats
    }

    // Closes every tag still open at the end, innermost first.
    activeFormats.reversed().forEach { builder.append(it.close) }
    return EditorBody(builder.toString(), pendingImages)
  }

  data class Glyph(
    val char: Char,
    val formats: Set<Format> = emptySet(),
    val atom: String? = null,
    val pendingId: String? = null
  )

  data class BlockRange(
    val tag: String,
    val start: Int,
    val end: Int
  )

  data class Format(
    val tag: String,
    val value: String
  ) {
    val open: String
      get() = "[$tag${if (value.isEmpty()) "" else "=$value"}]"
    val close: String
      get() = "[/$tag]"
    val isBlock: Boolean
      get() = tag == "quote" || tag == "code"
  }

  companion object {
    /**
     * Matches listed tag names without regard to case, for both opening and closing tags; group 1
     * holds the slash, group 2 the name, and group 3 an optional value without ']' or line breaks.
     */
    val token = Regex("""\[(/?)(b|i|u|s|color|size|url|quote|code|attachimg|attach|img)(?:=([^]\r\n]*))?]""", RegexOption.IGNORE_CASE)
  }
}
