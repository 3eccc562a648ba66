/*
 * Turns post HTML into readable plain text. Named anchors are unwrapped, Jsoup parses the rest,
 * and a recursive walk writes text, image captions and line breaks while skipping script and
 * style. The output is tidied by trimming line ends and collapsing blank runs, and summary
 * flattens the result into one line.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import java.util.regex.Pattern
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

/** 把帖子 HTML 转成可读纯文本。 */
internal fun display(html: String): String {
    fun visit(out: StringBuilder, node: Node) {
        when (node) {
            // wholeText 保留正文里的空白。
            is TextNode -> out.append(node.wholeText)
            is Element -> {
                when (node.normalName()) {
                    // 不输出脚本和样式内容。
                    "style", "script" -> return
                    "img" -> {
                        // 图片：先取属性值，空则用文件名。
                        var caption = node.attr("alt").trim()
                        if (caption.isBlank()) {
                            // For example, src "/img/smile.gif?v=2" gives the caption "smile". A
                            // src with no usable name adds nothing.
                            caption = node.attr("src").substringBefore('?').substringAfterLast('/')
                                .substringBefore('.')
                        }
                        if (caption.isNotBlank()) out.append('[').append(caption).append(']')
                        return
                    }
                    "br" -> {
                        out.append('\n')
                        return
                    }
                }
                // Block elements get a newline before and after them. The doubled breaks this
                // creates are collapsed at the end.
                val breakAround = node.normalName() in setOf("p", "div", "li", "blockquote")
                if (breakAround) out.append('\n')
                for (c in node.childNodes()) visit(out, c)
                if (breakAround) out.append('\n')
            }
            else -> for (c in node.childNodes()) visit(out, c)
        }
    }

    val named = Pattern.compile("(?is)<a\\s+name=[^>]*>(.*?)</a>").matcher(html).replaceAll("$1")
    val doc = Jsoup.parseBodyFragment(named)
    val raw = StringBuilder()
    visit(raw, doc.body())
    val lines = raw.toString()
        .split('\n').joinToString("\n") { it.trimEnd() }
    // Runs of three or more newlines become one blank line, so "a\n\n\n\nb" becomes "a\n\nb".
    return Pattern.compile("\n{3,}").matcher(lines).replaceAll("\n\n").trim()
}


/** 单行摘要。 */
internal fun summary(html: String): String =
    Pattern.compile("\\s+").matcher(display(html)).replaceAll(" ").trim()
