/*
 * Holds helpers for reading forum post HTML parsed by jsoup. textOf flattens an element's text,
 * turning br into newlines and stopping at a given source element. Quote and Split carry quoted
 * blocks and the remaining body. REPLY_HEADER matches a line with text on both sides of 发表于.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

object PostMessage {
    @JvmField
    val REPLY_HEADER = Regex("^.+?\\s+发表于\\s+.+$")

    // Collects the text of root's children up to, but not including, the source element.
    @JvmStatic
    fun textOf(root: Element, source: Element?): String {
        val output = StringBuilder()
        // Returns false once source is reached, so every enclosing loop also stops; nodes that are
        // neither text nor elements add nothing.
        fun walk(node: Node): Boolean {
            if (node === source) return false
            when (node) {
                is TextNode -> output.append(node.wholeText)
                is Element -> {
                    if (node.tagName() == "br") {
                        output.append('\n')
                    } else {
                        for (child in node.childNodes()) {
                            if (!walk(child)) return false
                        }
                    }
                }
            }
            return true
        }
        for (node in root.childNodes()) {
            if (!walk(node)) break
        }
        return output.toString()
    }

    data class Quote(
        val header: String,
        val body: String,
        val link: String,
        val author: String = if (header.contains("发表于")) {
            header.substringBeforeLast("发表于").trim()
        } else {
            ""
        }
    ) {
        val isReply: Boolean get() = author.isNotBlank() || link.isNotBlank()
    }

    data class Split(val quotes: List<Quote>, val body: String)
}
