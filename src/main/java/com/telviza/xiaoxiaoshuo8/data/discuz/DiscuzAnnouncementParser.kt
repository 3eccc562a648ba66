/*
 * Cleans a Discuz announcement element and builds a ForumAnnouncementDetail from it. Interactive
 * and embedded tags are dropped, and link and image URLs are resolved against baseUrl. Images are
 * then collected into a separate list, and the remaining HTML becomes the body.
 */
package com.telviza.xiaoxiaoshuo8.data.discuz

import com.telviza.xiaoxiaoshuo8.model.ForumAnnouncementDetail
import com.telviza.xiaoxiaoshuo8.ui.base.failParse
import org.jsoup.nodes.Element

object DiscuzAnnouncementParser {
    fun detail(
        tid: String,
        title: String,
        author: String,
        date: String,
        root: Element,
        baseUrl: String
    ): ForumAnnouncementDetail {
        // apply returns root itself, so every removal and attribute rewrite below changes the
        // caller's element rather than a copy.
        val content = root.apply {
            select("script, style, noscript, iframe, object, embed, form, input, button").remove()
            select("a[href]").forEach { link ->
                val href = link.attr("href")
                val resolved = ForumUrls.resolve(baseUrl, href)
                // A link that cannot be resolved keeps its text but loses its href.
                if (resolved == null) link.removeAttr("href") else link.attr("href", resolved)
            }
            // Each source attribute is resolved on its own, so an image can keep zoomfile while
            // losing an unresolvable src.
            select("img").forEach { image ->
                listOf("zoomfile", "file", "src").forEach { name ->
                    if (image.hasAttr(name)) {
                        val resolved = ForumUrls.resolve(baseUrl, image.attr(name))
                        if (resolved == null) image.removeAttr(name) else image.attr(name, resolved)
                    }
                }
            }
        }
        // Images are gathered while the img tags still exist. The tags are then stripped, so the
        // stored HTML and the emptiness check cover text only.
        val images = DiscuzParser.dedupeImages(DiscuzParser.extractMessageImages(content.html()))
        content.select("img").remove()
        val body = content.text()
        // An announcement with neither visible text nor any image counts as a parse failure.
        if (body.isBlank() && images.isEmpty()) failParse()
        return ForumAnnouncementDetail(tid, title, author, date, content.html(), images)
    }
}
