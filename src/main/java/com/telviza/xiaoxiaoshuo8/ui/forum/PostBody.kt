/*
 * Turns Discuz post HTML into an ordered list of Block values, and maps a private-message
 * conversation to a list row. extractWalk walks jsoup nodes depth-first and collects ordinary
 * markup in a shared pending buffer. When it meets a quote or code element, it first flushes that
 * buffer into a plain block, so blocks keep document order. Quote elements become one block
 * carrying a PostMessage.Quote and, when allowed, recursively split child blocks. Code elements
 * are flattened to text by extractWalkCode. Text left in the buffer after the last node is only
 * emitted by a final extractFlush, which the nested quote case calls after its loop.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.data.discuz.DiscuzSite
import com.telviza.xiaoxiaoshuo8.model.PmConversation
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

object PostBody {

    /** 私信会话在消息中心里的一行。 */
    fun collapse(c: PmConversation): ForumListRow {
        // A blank plid falls back to the uid, so plid "123" gives "pm:123" and a blank plid with
        // toUid "45" gives "pm:uid:45". A blank avatar is passed as null.
        return ForumListRow(
            id = "pm:" + c.plid.ifBlank { "uid:" + c.toUid },
            primary = c.toUsername,
            secondary = c.timeText,
            preview = summary(c.lastMessage),
            iconRes = R.drawable.ic_mail,
            avatar = c.avatar.ifBlank { null },
            avatarFallback = c.toUsername,
            unread = c.isUnread,
            targetUid = c.toUid,
            targetName = c.toUsername,
        )
    }

    /** 正文的一个结构块：普通段落 / 代码块（code 为 true 时 text 是纯文本）；引用块带 [quote] 和拆出的 [children]。 */
    data class Block(val text: String, val code: Boolean, val quote: PostMessage.Quote?,
                     val children: List<Block>) {
        /**
         * Builds a plain or code block with no quote and no children.
         */
        constructor(text: String, code: Boolean) : this(text, code, null, emptyList())
    }

    /** 把缓冲区刷成一个普通块（空白则丢弃），并清空缓冲区。 */
    fun extractFlush(pending: StringBuilder, blocks: ArrayList<Block>) {
        // Whitespace-only markup between elements yields no block, but the buffer is cleared
        // either way.
        if (pending.isNotBlank()) blocks += Block(pending.toString(), false, null, emptyList())
        pending.setLength(0)
    }

    /** 代码元素转纯文本：文本节点原样保留、br→换行。 */
    fun extractWalkCode(sb: StringBuilder, node: Node) {
        when (node) {
            is TextNode -> sb.append(node.wholeText)
            is Element -> {
                // Only text survives and tags are dropped, so "a<br>b" becomes "a\nb".
                if (node.normalName() == "br") { sb.append('\n'); return }
                node.childNodes().forEach { extractWalkCode(sb, it) }
            }
        }
    }

    /**
     * Routes one node. Quote-like elements become a single quote block and code-like elements
     * become a code block. An element that merely contains either is descended into at the same
     * depth, and anything else is appended to pending as raw HTML. depth grows only through nested
     * quotes.
     */
    fun extractWalk(depth: Int, blocks: ArrayList<Block>, pending: StringBuilder, node: Node) {
        if (node is Element) {
            // 引用类：div.quote / div.reply_wrap / blockquote，整块折成一个带 quote 的块。
            if (node.hasClass("quote") || node.hasClass("reply_wrap") || node.normalName() == "blockquote") {
                // Flushes first so that text before the quote stays ahead of it.
                extractFlush(pending, blocks)
                // 外壳里只包着一个 blockquote 时取内层。
                var element: Element = node
                // A wrapper with its own text is kept whole. Only a bare shell around a single
                // blockquote is unwrapped.
                if (node.normalName() != "blockquote" && node.ownText().isBlank()) {
                    val inner = node.children().singleOrNull()
                    if (inner != null && inner.normalName() == "blockquote") element = inner
                }
                val regex = PostMessage.REPLY_HEADER
                val replyHtml = node.outerHtml()
                val split = if (replyHtml.contains("reply_wrap") || replyHtml.contains("quote")) {
                    // Reparses into a separate fragment so that the remove() calls below change
                    // this copy, not node.
                    val frag = Jsoup.parseBodyFragment(replyHtml).body()
                    val allCandidates = frag.select("div.reply_wrap, div.quote, blockquote").toList()
                    // 只保留最外层的引用元素，嵌套在其他候选里的不单独处理。
                    val removables = allCandidates.filterNot { q ->
                        allCandidates.any { other -> other !== q && q.parents().contains(other) }
                    }
                    if (removables.isEmpty()) {
                        PostMessage.Split(body = replyHtml, quotes = emptyList())
                    } else {
                        // Non-breaking spaces become spaces and blank-line runs collapse, so
                        // "A\n\n\nB" becomes "A\nB".
                        val quotes = removables.map { info ->
                            val txt = PostMessage.textOf(info, null).replace('\u00A0', ' ').replace("\n{2,}".toRegex(), "\n").trim()
                            // 首行为标题行，其余为正文。
                            val header = txt.substringBefore('\n').trim()
                            // Single-line text gives an empty body, with the whole text as the
                            // header.
                            val body = txt.substringAfter('\n', "").trim()
                            // 外壳里只包着一个 blockquote 时在内层找链接。
                            val innerDivInfo = info.children().singleOrNull()
                            val linkDoc = if (innerDivInfo != null && info.normalName() != "blockquote" && info.ownText().isBlank() && innerDivInfo.normalName() == "blockquote") innerDivInfo else info
                            // 第一个不在更深一层引用里的 findpost 链接。
                            val linkEl = linkDoc.select("a[href*=findpost]")
                                .firstOrNull { a -> a.parents().takeWhile { it !== linkDoc }.none { it.normalName() == "blockquote" || it.hasClass("quote") || it.hasClass("reply_wrap") } }
                            // 除了链接本身没有别的文字。
                            val linkOnly = linkEl != null && PostMessage.textOf(linkDoc, linkEl).isBlank()
                            // The link is used only if the quote is link-only or the header
                            // matches REPLY_HEADER; otherwise href is empty. Escaped "&amp;" is
                            // turned back into "&" before the URL is made absolute.
                            val href = linkEl?.takeIf { linkOnly || regex.matches(header) }?.attr("href") ?: ""
                            val ref = DiscuzSite.absolute(href.replace("&amp;", "&"))
                            val linkText = linkEl?.let { PostMessage.textOf(it, null).replace('\u00A0', ' ').trim() } ?: ""
                            // True when the header's part before the last "发表于" equals the link
                            // text, meaning the link only names the header's author; the reply
                            // form is then skipped.
                            val linkEqHeader = regex.matches(header) &&
                                header.substringBeforeLast("发表于").trim() == linkText
                            val replyQuote = if (linkOnly && ref.isNotBlank() && linkText.isNotBlank() && !regex.matches(linkText) && !linkEqHeader) {
                                // 以链接文本为作者，去掉它（及紧跟的冒号）后剩下的是正文。
                                val r = txt.removePrefix(linkText)
                                // The prefix must end at a boundary. For "Bob: hi" with link
                                // "Bob", r is ": hi", t becomes "hi", and the result is
                                // Quote("Bob","hi",ref,"Bob"). "Bobby hi" leaves "by hi", gives
                                // null and falls through.
                                if (r.isEmpty() || r[0].isWhitespace() || r[0] in ":：") {
                                    var t = r.trimStart()
                                    if (t.startsWith(':') || t.startsWith('：')) t = t.drop(1)
                                    PostMessage.Quote(linkText, t.trim(), ref, linkText)
                                } else null
                            } else null
                            // Fallback order: reply form, then header/body split, then headerless
                            // text.
                            replyQuote
                                ?: if (regex.matches(header)) PostMessage.Quote(header, body, ref)
                                else PostMessage.Quote("", txt, ref)
                        }
                        // Drops quotes whose header and body are both blank.
                        val q = quotes.filter { it.header.isNotBlank() || it.body.isNotBlank() }
                        // Removal happens only after mapping, because the mapping reads these
                        // elements. The remaining fragment HTML becomes the body.
                        removables.forEach { it.remove() }
                        PostMessage.Split(body = frag.html(), quotes = q)
                    }
                } else PostMessage.Split(body = replyHtml, quotes = emptyList())
                // Only the first outer quote is kept. With none, an all-empty Quote stands in.
                val innerQuote = split.quotes.firstOrNull() ?: PostMessage.Quote("", "", "")
                // 非楼中楼回复且递归深度未到 32 时，把内层的代码/引用拆成子块。
                val children = if (!innerQuote.isReply && depth < 32) {
                    // select() also returns element itself when it matches, so only strictly
                    // nested matches count.
                    val hasInner = element.select("pre, code, .blockcode, .quote, .reply_wrap, blockquote").any { it !== element }
                    if (hasInner) {
                        val subBlocks = arrayListOf<Block>()
                        val subPending = StringBuilder()
                        // depth + 1 caps recursion at 32 nested quote levels.
                        element.childNodes().forEach { extractWalk(depth + 1, subBlocks, subPending, it) }
                        extractFlush(subPending, subBlocks)
                        subBlocks
                    } else emptyList()
                } else emptyList()
                // The block text is the inner HTML of the unwrapped blockquote or of node itself.
                blocks += Block(element.html(), false, innerQuote, children)
                return
            }
            // 代码类：pre/code/.blockcode（blockcode 取其中的 ol，每个 li 一行）。
            if (node.normalName() in setOf("pre", "code") || node.hasClass("blockcode")) {
                extractFlush(pending, blocks)
                // A blockcode without an ol is read whole.
                val target = if (node.hasClass("blockcode")) node.selectFirst("ol") ?: node else node
                // Only li children count, one per line. Non-breaking spaces are replaced only in
                // this branch.
                val text = if (target.normalName() == "ol") {
                    target.children().filter { it.normalName() == "li" }
                        .joinToString("\n") { val sb = StringBuilder(); extractWalkCode(sb, it); sb.toString() }
                        .replace('\u00A0', ' ')
                } else {
                    val sb = StringBuilder(); extractWalkCode(sb, target); sb.toString()
                }
                blocks += Block(text, code = true)
                return
            }
            // At this point node is neither quote nor code, so any match is a descendant.
            // Recursing at the same depth lets those descendants split out while sibling text
            // keeps flowing into pending.
            if (node.select("pre, code, .blockcode, .quote, .reply_wrap, blockquote").isNotEmpty()) {
                node.childNodes().forEach { extractWalk(depth, blocks, pending, it) }
                return
            }
        }
        // Text nodes and plain elements stay as raw HTML until the next flush.
        pending.append(node.outerHtml())
    }
}
