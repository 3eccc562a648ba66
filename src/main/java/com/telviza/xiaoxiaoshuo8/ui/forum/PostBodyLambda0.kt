/*
 * Packs many small lambda bodies into one Function1, with classId choosing which one invoke runs.
 * Each branch casts p1 to the type it expects, so a mismatched argument throws ClassCastException.
 * The branches cover HTML helpers, attachment keys, byte-to-hex formatting, a font-file check,
 * reader-settings tweaks and a random id. Any classId without its own branch returns the argument
 * unchanged.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.data.discuz.DiscuzParser
import com.telviza.xiaoxiaoshuo8.data.local.ReaderSettings
import com.telviza.xiaoxiaoshuo8.model.ForumAttachment
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.EditorAttachment
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.RichDocument
import com.telviza.xiaoxiaoshuo8.ui.reader.ReaderLine
import com.telviza.xiaoxiaoshuo8.ui.reader.SFNT_VERSIONS
import com.telviza.xiaoxiaoshuo8.ui.reader.validSfntFace
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import java.io.File
import java.io.RandomAccessFile
import kotlin.random.Random

class PostBodyLambda0(val classId: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = when (classId) {
        0 -> run {
            val code = p1 as Element
            val t = StringBuilder()
            PostBody.extractWalkCode(t, code)
            t.toString()
        }
        // Parses notices straight from the whole document.
        1 -> DiscuzParser.parseNotices(p1 as Document)
        2 -> run {
            val line = p1 as ForumAttachment
            // A non-numeric aid maps to Long.MAX_VALUE, so as an ordering key it comes after every
            // numeric aid.
            line.aid.toLongOrNull() ?: Long.MAX_VALUE
        }
        3 -> run {
            val p = p1 as ForumAttachment
            p.aid
        }
        4 -> run {
            val p = p1 as Element
            p.outerHtml()
        }
        5 -> run {
            val x = p1 as MatchResult
            // Returns the first capture group; a regex without one throws
            // IndexOutOfBoundsException.
            x.groupValues[1]
        }
        6 -> run {
            val it = p1 as Element
            // Returns the element's data content, such as script or style text, rather than its
            // visible text.
            it.data()
        }
        // The mask keeps the value in 0..255, so byte -1 gives "ff" and byte 10 gives "0a".
        7 -> run {
            val it = p1 as Byte
            "%02x".format(it.toInt() and 0xFF)
        }
        8 -> run {
            val n = p1 as BbCodeRenderer.Node
            BbCodeRenderer.plainOf(n)
        }
        9 -> run {
        }
        11 -> run {
        }
        12 -> run {
        }
        13 -> run {
            val core = p1 as String
            core.trim()
        }
        14 -> run {
            val it = p1 as EditorAttachment
            it.aid
        }
        15 -> run {
            val it = p1 as MatchResult
            // Throws NumberFormatException for digit runs beyond the Int range.
            it.value.toInt()
        }
        16 -> run {
            val glyph = p1 as RichDocument.Glyph
            glyph.char.toString()
        }
        17 -> run {
            val src = p1 as File
            // Any IO error or out-of-range read counts as "not a font".
            val ok = runCatching {
                RandomAccessFile(src, "r").use { raf ->
                    if (raf.length() < 12) false else {
                        // RandomAccessFile reads big-endian, matching the font header's tag field.
                        val magic = raf.readInt()
                        if (magic == 0x74746366) { // ttcf
                            // Skips the 4-byte version so the face count is read at byte 8.
                            raf.skipBytes(4)
                            // The count is read as unsigned.
                            val numFonts = raf.readInt().toLong() and 0xFFFFFFFFL
                            // Accepts 1 to 256 faces whose offset table, 12 + 4n bytes, fits in
                            // the file; 3 faces need 24 bytes. Each offset must then pass
                            // validSfntFace.
                            if (numFonts !in 1L..256L || 12 + numFonts * 4 > raf.length()) false
                            else (0 until numFonts).map { i ->
                                raf.seek(12 + i * 4); raf.readInt().toLong() and 0xFFFFFFFFL
                            }.let { it.isNotEmpty() && it.all { offset -> validSfntFace(raf, offset) } }
                        } else if (magic in SFNT_VERSIONS) validSfntFace(raf, 0) else false
                    }
                }
            }.getOrDefault(false)
            // Throws IllegalArgumentException "not_a_font" on failure and otherwise returns Unit.
            require(ok) { "not_a_font" }
        }
        18 -> run {
            val n = p1 as org.w3c.dom.Node
            // Gives null when the node has no attributes or no name attribute.
            n.attributes?.getNamedItem("name")?.nodeValue?.trim()
        }
        19 -> run {
            val s = p1 as String
            s.isNotEmpty()
        }
        20 -> run {
            val merged = p1 as ReaderSettings
            // Forces fontKey to "source_han" and keeps every other setting.
            merged.copy(fontKey = "source_han")
        }
        21 -> run {
            val it = p1 as ReaderLine
            it.text
        }
        22 -> run {
            // Yields 65536..2147483647, so the addition never overflows Int.
            Random.nextInt(0x7FFF0000) + 0x10000
        }
        23 -> run {
            p1 == null
        }
        else -> p1
    }
}
