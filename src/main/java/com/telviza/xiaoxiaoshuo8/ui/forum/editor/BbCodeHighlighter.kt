/*
 * Holds a BBCode tag pattern and the set of known tag names, and converts color attributes to
 * opaque ARGB integers.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum.editor

import java.util.regex.Pattern

internal object BbCodeHighlighter {
    /**
     * Group 1 is an optional closing slash, group 2 is a letters-only name or *, and group 3 is an
     * optional =value that stops at ] or a line break.
     */
    private val tag = Pattern.compile("\\[(/?)([a-zA-Z]+|\\*)(?:=([^]\\r\\n]*))?]")

    /** Parses a named color, #RGB or #RRGGBB into an opaque ARGB value, or null. */
    fun parseColor(attr: String): Int? {
        val value = attr.trim()
        EditorPalette.namedColor(value)?.let { return it.argb }
        val digits = when {
            value.length == 4 && value[0] == '#' ->
                value.substring(1).map { "$it$it" }.joinToString("")
            value.length == 7 && value[0] == '#' -> value.substring(1)
            else -> return null
        }
        // Rejects non-hex characters up front because toLongOrNull would accept a leading minus
        // sign.
        if (!digits.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }) return null
        val number = digits.toLongOrNull(16) ?: return null
        // ORing in 0xFF000000 forces full alpha; e.g. #336699 gives 0xFF336699.
        return ((0xFF000000L or number).toInt())
    }
    private val knownTags = setOf(
        "b", "i", "u", "s", "color", "size", "url", "img", "quote",
        "code", "attach", "list", "*", "hr",
    )

}
