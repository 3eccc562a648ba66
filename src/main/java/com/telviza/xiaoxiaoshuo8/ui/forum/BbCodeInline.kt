package com.telviza.xiaoxiaoshuo8.ui.forum

import com.telviza.xiaoxiaoshuo8.ui.forum.editor.BbCodeHighlighter

/**
 * Inline subset of BBCode: the tag pattern, the inline tags that get styled,
 * and the styled runs they turn into.
 */
internal object BbCodeInline {

    // Matches `[tag]`, `[/tag]`, `[tag=attr]` and `[*]`.
    val token = Regex("\\[(/?)([a-zA-Z]+|\\*)(?:=([^]\\r\\n]*))?]")

    // Inline-style tags whose styling we mirror with a span.
    val tags = setOf("b", "i", "u", "s", "color")

    /** Maps an inline tag and its attribute to a style, or null if none applies. */
    fun effectOf(tag: String, attr: String): Effect? = when (tag) {
        "b" -> Effect.Bold
        "i" -> Effect.Italic
        "u" -> Effect.Underline
        "s" -> Effect.Strike
        "color" -> BbCodeHighlighter.parseColor(attr)?.let { Effect.Color(it.toInt()) }
        else -> null
    }

    /** An opened `[tag]` waiting for its closing `[/tag]`. */
    class Open(val tag: String, val contentStart: Int, val attr: String) {
        /**
         * Equality covers all three fields, so two opens of the same tag at different positions
         * are distinct.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Open) return false
            return tag == other.tag && attr == other.attr && contentStart == other.contentStart
        }

        /**
         * The hash mixes the same fields that equals compares.
         */
        override fun hashCode(): Int = (tag.hashCode() * 31 + attr.hashCode()) * 31 + contentStart

        override fun toString(): String = "Open(tag=$tag, attr=$attr, contentStart=$contentStart)"
    }

    /** An inline style. */
    sealed interface Effect {
        /**
         * Data objects and the data class give value equality, so two Color effects with the same
         * argb are equal.
         */
        data object Bold : Effect
        data object Italic : Effect
        data object Underline : Effect
        data object Strike : Effect
        data class Color(val argb: Int) : Effect
    }

    /** Visible text together with its styled ranges. */
    data class Rich(val text: String, val styles: List<Styled>)

    /** One styled range. `start`/`end` describe the span applied over the visible text. */
    data class Styled(val start: Int, val end: Int, val effect: Effect)
}
