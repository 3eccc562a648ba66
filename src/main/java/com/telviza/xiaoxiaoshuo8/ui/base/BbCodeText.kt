/*
 * Turns forum markup into styled text and keeps colored text legible. render reduces HTML to its
 * text, then scans BBCode tokens into plain text plus style ranges, keeping only bold and color;
 * toSpannable maps those ranges to Android spans; withReadableColors replaces each foreground
 * color that readable finds too faint against the surface.
 */
package com.telviza.xiaoxiaoshuo8.ui.base

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import androidx.core.graphics.ColorUtils
import com.telviza.xiaoxiaoshuo8.ui.forum.BbCodeInline
import org.jsoup.Jsoup
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode
import org.jsoup.select.NodeTraversor
import org.jsoup.select.NodeVisitor

internal fun String.render(): BbCodeInline.Rich {
    val body = Jsoup.parseBodyFragment(this).body()
    // Script and style elements are removed first; every other tag is dropped and only text nodes
    // are kept, so "<p>[b]x[/b]</p>" becomes "[b]x[/b]".
    body.select("script, style").remove()
    val raw = StringBuilder()
    NodeTraversor.traverse(object : NodeVisitor {
        override fun head(node: Node, depth: Int) {
            if (node is TextNode) raw.append(node.wholeText)
        }

        override fun tail(node: Node, depth: Int) = Unit
    }, body)
    val text = raw.toString()
    val out = StringBuilder()
    val spans = ArrayList<BbCodeInline.Styled>()
    val stack = ArrayList<BbCodeInline.Open>()
    var cursor = 0
    while (cursor < text.length) {
        // Text between tokens is copied as is; unknown tags, closers that do not match the
        // innermost open tag, and openers past the depth limit are copied literally too.
        val match = BbCodeInline.token.find(text, cursor) ?: break
        out.append(text, cursor, match.range.first)
        val tag = match.groupValues[2].lowercase()
        val closing = match.groupValues[1].isNotEmpty()
        cursor = match.range.last + 1
        when {
            tag !in BbCodeInline.tags -> out.append(match.value)
            closing -> {
                val open = stack.lastOrNull()
                // A closer only matches the innermost open tag: in "[b][i]x[/b]" the [/b] meets
                // open i, so it stays as text and both tags run to the end.
                if (open != null && open.tag == tag) {
                    stack.removeAt(stack.lastIndex)
                    BbCodeInline.effectOf(open.tag, open.attr)?.let {
                        // Ranges count output characters only, since tags add nothing to out;
                        // "a[b]cd[/b]" gives "acd" with bold from 1 to 3.
                        spans.add(BbCodeInline.Styled(open.contentStart, out.length, it))
                    }
                } else {
                    out.append(match.value)
                }
            }
            // 嵌套层数上限，超出的标签原样输出。
            stack.size < 64 -> stack.add(BbCodeInline.Open(tag, out.length, match.groupValues[3]))
            else -> out.append(match.value)
        }
    }
    out.append(text, cursor, text.length)
    // 未闭合的标签一直作用到文末。
    while (stack.isNotEmpty()) {
        val open = stack.removeAt(stack.lastIndex)
        BbCodeInline.effectOf(open.tag, open.attr)?.let {
            spans.add(BbCodeInline.Styled(open.contentStart, out.length, it))
        }
    }
    return BbCodeInline.Rich(
        out.toString(),
        spans.filter { it.effect == BbCodeInline.Effect.Bold || it.effect is BbCodeInline.Effect.Color },
    )
}


/** 只治 ForegroundColorSpan；其他样式保留。无颜色范围不分配 no-op copy。 */
fun CharSequence.withReadableColors(surface: Int, foreground: Int): CharSequence {
    val spanned = this as? Spanned ?: return this
    val colorSpans = spanned.getSpans(0, length, ForegroundColorSpan::class.java)
    if (colorSpans.isEmpty()) return this
    return SpannableStringBuilder(this).apply {
        colorSpans.forEach(::removeSpan)
        // Positions and flags come from the original text because the copied spans were just
        // removed; the stable descending sort re-sets spans from the latest start back, keeping
        // reversed getSpans order among equal starts.
        colorSpans.toList()
            .asReversed()
            .sortedByDescending(spanned::getSpanStart)
            .forEach { span ->
                setSpan(
                    ForegroundColorSpan(readable(span.foregroundColor, surface, foreground)),
                    spanned.getSpanStart(span),
                    spanned.getSpanEnd(span),
                    spanned.getSpanFlags(span),
                )
            }
    }
}


internal fun BbCodeInline.Rich.toSpannable(): Spannable = SpannableString(text).apply {
    styles.forEach { styled ->
        val span: Any = when (val effect = styled.effect) {
            BbCodeInline.Effect.Bold -> StyleSpan(Typeface.BOLD)
            BbCodeInline.Effect.Italic -> StyleSpan(Typeface.ITALIC)
            BbCodeInline.Effect.Underline -> UnderlineSpan()
            BbCodeInline.Effect.Strike -> StrikethroughSpan()
            is BbCodeInline.Effect.Color -> ForegroundColorSpan(effect.argb)
        }
        setSpan(span, styled.start, styled.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}


/** [color] 在 [background] 上对比度不足 3:1 时改用 [fallback]。 */
fun readable(color: Int, background: Int, fallback: Int): Int {
    // calculateContrast requires an opaque background, so both colors get full alpha; any
    // transparency in color is ignored by the check.
    val contrast = ColorUtils.calculateContrast(
        ColorUtils.setAlphaComponent(color, 255),
        ColorUtils.setAlphaComponent(background, 255),
    )
    // For example black on white has contrast 21 and is kept, while white on white has 1 and is
    // replaced by fallback.
    return if (contrast >= 3.0) color else fallback
}
