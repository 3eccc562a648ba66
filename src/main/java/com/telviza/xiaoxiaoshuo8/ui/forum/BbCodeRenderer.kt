/*
 * Converts BBCode forum text to HTML in two passes: parse builds a tree of Node values using a
 * stack of open nodes, and render walks that tree into an HTML string. Text is HTML-escaped, and a
 * tag outside the supported set, or a closing tag that does not match the innermost open tag, is
 * kept as literal text. An [img] tag produces no markup; its checked URL is appended to the
 * caller's images list instead. URLs from [url] and [img] go through safeUrl, which makes Discuz
 * forum.php links absolute and replaces anything that is not http or https with a host by
 * about:blank.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import com.telviza.xiaoxiaoshuo8.data.discuz.DiscuzSite
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.EditorPalette
import java.net.URI

object BbCodeRenderer {
    /**
     * Matches [tag], [/tag] and [tag=attr]; group 1 is the slash, group 2 the name (letters or *),
     * and group 3 the attribute, which cannot contain ] or a line break, so "[color=red]" gives
     * "", "color", "red".
     */
    private val token = Regex("""\[(/?)([a-zA-Z]+|\*)(?:=([^]\r\n]*))?]""")
    private val tags = setOf("b", "i", "u", "s", "color", "size", "url", "img", "quote", "code", "attach", "list", "*", "hr")

    /**
     * The ampersand is replaced first so the entities added by the later replacements are not
     * escaped a second time.
     */
    fun escape(value: String): String = value
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\"", "&quot;")
        .replace("'", "&#39;")

    /**
     * The images list is appended to, not cleared, and receives [img] URLs in document order.
     */
    fun toHtml(raw: String, images: ArrayList<String>): String = render(parse(raw), images)

    private fun parse(message: String): Node {
        // Parse the BBCode into a node tree; unknown or unbalanced tags stay as plain text.
        val root = BbCodeRenderer.Node("root")
        // Root sits at the bottom of the stack and is never popped, because closing tags pop only
        // while more than one node is open.
        val stack = mutableListOf(root)
        var index = 0
        while (index < message.length) {
            val match = BbCodeRenderer.token.find(message, index)
            if (match == null) {
                BbCodeRenderer.parseText(message.substring(index), stack)
                break
            }
            BbCodeRenderer.parseText(message.substring(index, match.range.first), stack)
            index = match.range.last + 1
            // Lowercasing makes [B] and [b] the same tag.
            val tag = match.groupValues[2].lowercase()
            val closing = match.groupValues[1].isNotEmpty()
            if (tag !in BbCodeRenderer.tags) {
                BbCodeRenderer.parseText(match.value, stack)
            } else if (!closing) {
                if (tag == "code") {
                    // Code content is taken verbatim up to the closing tag.
                    val end = message.indexOf("[/code]", index, ignoreCase = true)
                    if (end < 0) {
                        // Without a closing tag, everything from the opening [code] to the end
                        // becomes plain text.
                        BbCodeRenderer.parseText(message.substring(match.range.first), stack)
                        break
                    }
                    stack.last().children.add(BbCodeRenderer.Node("code", text = message.substring(index, end)))
                    index = end + 7
                } else {
                    // A new [*] first closes an open list item, so "[list][*]a[*]b[/list]" yields
                    // two sibling items rather than nested ones.
                    if (tag == "*" && stack.last().tag == "*") stack.removeAt(stack.lastIndex)
                    // Nesting is capped at 64 open tags.
                    if (stack.size >= 64) {
                        BbCodeRenderer.parseText(match.value, stack)
                    } else {
                        val node = BbCodeRenderer.Node(tag, attr = match.groupValues[3])
                        stack.last().children.add(node)
                        // [hr] takes no content and has no closing tag, so it is added but never
                        // pushed.
                        if (tag != "hr") stack.add(node)
                    }
                }
            } else {
                // [/list] first closes a still-open [*] so the list node itself becomes innermost;
                // only one item is closed this way.
                if (stack.last().tag == "*" && tag == "list") stack.removeAt(stack.lastIndex)
                // Only the innermost open tag can be closed. In "[b][i]x[/b]" the [/b] stays as
                // text, and any tag left open at the end is still rendered as an element.
                if (stack.size > 1 && stack.last().tag == tag) {
                    stack.removeAt(stack.lastIndex)
                } else {
                    BbCodeRenderer.parseText(match.value, stack)
                }
            }
        }
        return root
    }

    /** Appends [value] as a text node to the innermost open node. */
    private fun parseText(value: String, stack: List<Node>) {
        if (value.isNotEmpty()) stack.last().children += Node(tag = "text", text = value)
    }

    /**
     * Collects only text, dropping all markup, so formatting nested inside [url] or [img] does not
     * reach the URL.
     */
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
                    // A palette name wins; otherwise a letters-only name or #rgb/#rrggbb is used
                    // as written. Anything else, such as "#12ab", falls back to #000000, so no
                    // quote can reach the attribute.
                    val accepted = named ?: node.attr.takeIf { it.matches(Regex("""[A-Za-z]+|#[0-9a-fA-F]{6}|#[0-9a-fA-F]{3}""")) } ?: "#000000"
                    "<font color=\"$accepted\">$children</font>"
                }
                "size" -> {
                    // "9" becomes 7, and "abc" or an empty attribute becomes 3.
                    val size = node.attr.toIntOrNull()?.coerceIn(1, 7) ?: 3
                    "<font size=\"$size\">$children</font>"
                }
                "url" -> {
                    val rawUrl = if (node.attr.isEmpty()) plainOf(node) else node.attr
                    val href = escape(safeUrl(rawUrl))
                    "<a href=\"$href\">$children</a>"
                }
                "img" -> {
                    // Rejected image URLs are not added, and the image itself adds nothing to the
                    // HTML.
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

    private fun safeUrl(value: String): String {
        val trimmed = value.trim().let {
            if (it.startsWith("forum.php?") || it.startsWith("/forum.php?")) DiscuzSite.absolute(it) else it
        }
        val uri = runCatching { URI(trimmed) }.getOrNull()
        val scheme = uri?.scheme?.lowercase()
        if (scheme !in setOf("http", "https") || uri?.host.isNullOrEmpty()) return "about:blank"
        return trimmed
    }

    /**
     * Text and code nodes carry their content in text; every other tag carries it in children,
     * which parse fills in place.
     */
    data class Node(
        val tag: String,
        val attr: String = "",
        val children: MutableList<Node> = mutableListOf(),
        val text: String = "",
    )
}
