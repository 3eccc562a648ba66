package com.telviza.xiaoxiaoshuo8.ui.forum

import com.telviza.xiaoxiaoshuo8.data.discuz.DiscuzSite
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.EditorPalette
import java.net.URI

object BbCodeRenderer {
    /**
     * Matches "[tag]", "[/tag]" or "[tag=attr]". The attribute stops at "]" or a line break, so it
     * never holds a "]" and never spans lines.
     */
    internal val token = Regex("""\[(/?)([a-zA-Z]+|\*)(?:=([^]\r\n]*))?]""")
    internal val tags = setOf("b", "i", "u", "s", "color", "size", "url", "img", "quote", "code", "attach", "list", "*", "hr")

    /**
     * "&" is replaced first so the entities added by the later replacements are not escaped again.
     */
    fun escape(value: String): String = value
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\"", "&quot;")
        .replace("'", "&#39;")

    /**
     * Found image URLs are appended to images, which is not cleared first.
     */
    fun toHtml(raw: String, images: ArrayList<String>): String = render(parse(raw), images)

    private fun parse(raw: String): Node {
        val root = Node(tag = "root")
        val stack = arrayListOf(root)
        var cursor = 0

        fun text(value: String) {
            if (value.isNotEmpty()) stack.last().children += Node(tag = "text", text = value)
        }

        for (match in token.findAll(raw)) {
            text(raw.substring(cursor, match.range.first))
            cursor = match.range.last + 1
            val tag = match.groupValues[2].lowercase()
            // Unknown tags are dropped: the cursor has already moved past them, so their bracket
            // text is not kept.
            if (tag !in tags) continue

            val closing = match.groupValues[1] == "/"
            if (!closing) {
                val node = Node(tag = tag, attr = match.groupValues[3])
                // "hr" has no closing tag, so it is never pushed.
                if (tag == "hr") {
                    stack.last().children += node
                } else {
                    stack.last().children += node
                    // A "[*]" opened while a "[*]" is on top is added to that item but not pushed,
                    // so the text after it stays in the earlier item.
                    if (tag != "*" || stack.last().tag != "*") stack.add(node)
                }
            } else if (stack.size > 1 && stack.last().tag == tag) {
                stack.removeLast()
            }
        }
        text(raw.substring(cursor))
        return root
    }

    /** Appends [value] as a text node to the innermost open node. */
    fun parseText(value: String, stack: List<Node>) {
        if (value.isNotEmpty()) stack.last().children += Node(tag = "text", text = value)
    }

    fun renderHtml(images: ArrayList<String>, root: Node): String = render(root, images)

    fun plainOf(node: Node): String = node.text + node.children.joinToString("") { plainOf(it) }

    private fun render(root: Node, images: ArrayList<String>): String {
        fun html(node: Node): String {
            // Children are rendered only by the tags that actually embed them.
            val children by lazy { node.children.joinToString("") { html(it) } }
            return when (node.tag) {
                "root" -> children
                "text" -> escape(node.text).replace("\n", "<br>")
                "b" -> "<b>$children</b>"
                "i" -> "<i>$children</i>"
                "s" -> "<s>$children</s>"
                "u" -> "<u>$children</u>"
                "color" -> {
                    val named = EditorPalette.namedColor(node.attr)?.hex
                    // Anything other than a palette name, a plain word or 3/6-digit hex becomes
                    // black, so no quote can reach the attribute.
                    val accepted = named ?: node.attr.takeIf { it.matches(Regex("""[A-Za-z]+|#[0-9a-fA-F]{6}|#[0-9a-fA-F]{3}""")) } ?: "#000000"
                    "<font color=\"$accepted\">$children</font>"
                }
                "size" -> {
                    // For example 9 becomes 7, 0 becomes 1, and a non-number becomes 3.
                    val size = node.attr.toIntOrNull()?.coerceIn(1, 7) ?: 3
                    "<font size=\"$size\">$children</font>"
                }
                "url" -> {
                    // A bare [url] uses its own inner text as the link.
                    val rawUrl = if (node.attr.isEmpty()) plainOf(node) else node.attr
                    val href = escape(safeUrl(rawUrl))
                    "<a href=\"$href\">$children</a>"
                }
                "img" -> {
                    // Images are gathered for the caller rather than drawn inline. Rejected URLs
                    // are skipped.
                    safeUrl(plainOf(node)).takeUnless { it == "about:blank" }?.let(images::add)
                    ""
                }
                "quote" -> "<blockquote>$children</blockquote>"
                "code" -> "<pre><code>${escape(node.text)}</code></pre>"
                "list" -> if (node.attr.isEmpty()) "<ul>$children</ul>" else "<ol>$children</ol>"
                "*" -> "<li>$children</li>"
                "hr" -> "<hr>"
                "attach" -> "📎 附件 #${escape(plainOf(node))}"
                else -> children
            }
        }
        return html(root)
    }

    /**
     * Relative forum.php links are made absolute first. Anything unparseable, without a host, or
     * not http(s) becomes about:blank.
     */
    private fun safeUrl(value: String): String {
        val trimmed = value.trim().let {
            if (it.startsWith("forum.php?") || it.startsWith("/forum.php?")) DiscuzSite.absolute(it) else it
        }
        val uri = runCatching { URI(trimmed) }.getOrNull()
        val scheme = uri?.scheme?.lowercase()
        if (scheme !in setOf("http", "https") || uri?.host.isNullOrEmpty()) return "about:blank"
        return trimmed
    }

    data class Node(
        val tag: String,
        val attr: String = "",
        val children: MutableList<Node> = mutableListOf(),
        val text: String = "",
    )
}
