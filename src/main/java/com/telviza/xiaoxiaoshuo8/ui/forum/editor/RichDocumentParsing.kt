/*
 * Turns a tagged editor body into a RichDocument of glyphs and keeps format sets consistent. parse
 * walks the text token by token with a stack of open formats and emits plain characters through
 * parseLiteral with the stack's formats. Complete attach, attachimg and img blocks collapse to one
 * glyph, and code content is read without tag handling. changeFormats adds or removes one format
 * under the block and code rules, and normalizeFormats lets code exclude all other formats.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum.editor

import com.telviza.xiaoxiaoshuo8.ui.forum.editor.RichDocument.Format
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.RichDocument.Glyph
import java.util.Collections

// RichDocument's parsing and format rules, called as RichDocument.parse / changeFormats / normalizeFormats.

internal fun RichDocument.Companion.changeFormats(formats: Set<Format>, map: Map<Format, Boolean>): Set<Format> {
    var formats = formats
    for (entry in map.entries) {
        val enabled = entry.value!!
        val token = RichDocument.token
        // Entries apply in map order: a true value adds the format and false removes it, since
        // remove is the negation.
        formats = changeFormats(formats, entry.key, !enabled)
    }

    return formats
}

internal fun RichDocument.Companion.parse(editorBody: EditorBody, allowedTags: Set<String>?): RichDocument {
    // Pending image ids are keyed by text position so parseLiteral can attach each id to the glyph
    // at that index.
    val imageIds = editorBody.pendingImages.associateBy({ it.position }, { it.id })
    val glyphs = ArrayList<Glyph>()
    val formatStack = ArrayList<Format>()
    val body = editorBody.text
    var i = 0
    while (i < body.length) {
        val match = RichDocument.token.find(body, i)
        if (match == null) {
            parseLiteral(formatStack, glyphs, body, imageIds, i, body.length)
            break
        }
        parseLiteral(formatStack, glyphs, body, imageIds, i, match.range.first)
        val tag = match.groupValues[2].lowercase()
        i = match.range.last + 1
        val isClosing = match.groupValues[1].length > 0
        // A tag outside allowedTags stays as literal text, brackets included; a null set allows
        // every tag.
        if (allowedTags != null && !allowedTags.contains(tag)) {
            parseLiteral(formatStack, glyphs, body, imageIds, match.range.first, i)
        } else if (isClosing) {
            // A closing tag only pops the stack when it matches the innermost open format
            val lastOrNull = formatStack.lastOrNull()
            // Example: in [b][i]x[/b] the [/b] becomes literal text, because [i] is innermost.
            if (lastOrNull?.tag == tag) {
                formatStack.removeAt(formatStack.lastIndex)
            } else {
                parseLiteral(formatStack, glyphs, body, imageIds, match.range.first, i)
            }
        } else if (setOf("attach", "attachimg", "img", "code").contains(tag)) {
            val closingTag: String = "[/" + tag + "]"
            // The closing tag is searched case-insensitively from just past the opening tag; if
            // none exists, the opening tag becomes literal text.
            val indexOf: Int = body.indexOf(closingTag, i, true)
            if (indexOf >= 0) {
                if (tag == "code") {
                    // A code format is pushed only while its body is emitted, so tags inside that
                    // body become text and each glyph there carries just the code format.
                    formatStack.add(Format(tag, ""))
                    parseLiteral(formatStack, glyphs, body, imageIds, i, indexOf)
                    formatStack.removeAt(formatStack.lastIndex)
                } else {
                    // Attachments and images become a single object replacement glyph
                    glyphs.add(
                        Glyph(
                            65532.toChar(),
                            formatStack.toSet(),
                            body.substring(match.range.first, indexOf + closingTag.length)
                        )
                    )
                }
                // Parsing resumes after the closing tag, so the block's content is never scanned
                // for tags.
                i = closingTag.length + indexOf
                continue
            }
            parseLiteral(formatStack, glyphs, body, imageIds, match.range.first, i)
        } else if (formatStack.size < 64) {
            // Once 64 formats are open, further opening tags are kept as literal text instead of
            // nesting deeper.
            formatStack.add(Format(tag, match.groupValues[3]))
        } else {
            parseLiteral(formatStack, glyphs, body, imageIds, match.range.first, i)
        }
    }

    return RichDocument(glyphs)
}

internal fun RichDocument.Companion.parseLiteral(
    formatStack: ArrayList<Format>,
    glyphs: ArrayList<Glyph>,
    text: String,
    imageIds: Map<Int, String?>,
    from: Int,
    to: Int
) {
    val token = RichDocument.token
    // Later formats with the same tag replace earlier ones
    val formatsByTag = formatStack.associateBy { it.tag }
    // Example: the stack [color=red, b, color=blue] yields the formats color=blue and b.
    val formats = normalizeFormats(formatsByTag.values.toSet())
    for (index in from until to) {
        glyphs.add(Glyph(
            text[index],
            formats,
            pendingId = imageIds[index]
        ))
    }
}

internal fun RichDocument.Companion.changeFormats(formats: Set<Format>, format: Format?, remove: Boolean): Set<Format> {
    val added: Set<Format>
    // A null format strips every inline format and keeps only the block ones, whatever remove
    // says.
    if (format == null) {
        val blockFormats = ArrayList<Format>()
        val iterator = formats.iterator()
        while (iterator.hasNext()) {
            val next = iterator.next()
            if (next.isBlock) {
                blockFormats.add(next)
            }
        }
        return blockFormats.toSet()
    } else if (!format.isBlock && !formats.isEmpty()) {
        val iterator = formats.iterator()
        while (iterator.hasNext()) {
            if (iterator.next().tag == "code") {
                return normalizeFormats(formats)
            }
        }
    }

    val kept = ArrayList<Format>()
    val iterator = formats.iterator()
    while (iterator.hasNext()) {
        val next = iterator.next()
        // Any format with the same tag is dropped, and adding a block format also drops other
        // block formats, so at most one block format comes from this step.
        if (next.tag != format.tag && (remove || !format.isBlock || !next.isBlock)) {
            kept.add(next)
        }
    }
    val keptSet = kept.toSet()

    if (remove) {
        added = emptySet()
    } else {
        added = Collections.singleton(format)
    }

    // Adding code here wipes every other format through normalizeFormats.
    return normalizeFormats(keptSet + added)
}

/** A "code" format excludes every other format. */
internal fun RichDocument.Companion.normalizeFormats(formats: Set<Format>): Set<Format> {
    // If several code formats are present, the first one the iteration meets is kept.
    val next = formats.firstOrNull { it.tag == "code" }
    if (next != null) {
        return Collections.singleton(next)
    }
    return formats
}

internal fun Set<Format>.changeFormats(format: Format?, remove: Boolean): Set<Format> = RichDocument.changeFormats(this, format, remove)

internal fun Set<Format>.normalizeFormats(): Set<Format> = RichDocument.normalizeFormats(this)
