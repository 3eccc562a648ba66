package com.telviza.xiaoxiaoshuo8.ui.forum

import coil.util.DrawableUtils
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.data.discuz.DiscuzParser
import com.telviza.xiaoxiaoshuo8.data.discuz.DiscuzSite
import com.telviza.xiaoxiaoshuo8.data.local.ReaderSettings
import com.telviza.xiaoxiaoshuo8.model.ForumAttachment
import com.telviza.xiaoxiaoshuo8.model.ForumNotice
import com.telviza.xiaoxiaoshuo8.model.PmConversation
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.EditorAttachment
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.RichDocument
import com.telviza.xiaoxiaoshuo8.ui.reader.ReaderLine
import com.telviza.xiaoxiaoshuo8.ui.reader.SFNT_VERSIONS
import com.telviza.xiaoxiaoshuo8.ui.reader.validSfntFace
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import java.io.File
import java.io.RandomAccessFile
import kotlin.random.Random

/**
 * Dispatches on classId. Unknown ids return the argument unchanged, and ids 9, 11 and 12 return
 * Unit.
 */
class PostBodyLambda0(val classId: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = when (classId) {
        0 -> run {
            val code = p1 as Element
            val t = StringBuilder()
            PostBody.extractWalkCode(t, code)
            t.toString()
        }
        1 -> run {
            val doc = p1 as Document
            doc.select("div.nts dl, ul.nts li, div#ct dl.cl").mapNotNull { root ->
                val body0 = root.selectFirst("dd.ntc_body, p.ntc_body")
                val typeEl = root.selectFirst("dt span.xg1") ?: root.selectFirst("span.xg1, em, .xg2")
                val type = DiscuzParser.collapse(typeEl?.text().orEmpty())
                val body = (body0 ?: root).clone()
                // 去掉忽略链接和纯操作链接。
                for (a in body.select("a")) {
                    // Ignore links and notice-handling links are identified by class, href or
                    // onclick.
                    val onNotice = a.hasClass("d") || a.hasClass("lit") ||
                        a.attr("href").let { it.contains("op=ignore") || it.contains("handlekey=notice") } ||
                        a.attr("onclick").contains("ignorenotice")
                    if (onNotice) a.remove()
                    else {
                        // Trailing ACTION_TAIL characters are trimmed before the action-label
                        // lookup.
                        val action = DiscuzParser.collapse(a.text()).trimEnd(*DiscuzParser.ACTION_TAIL)
                        if (action.isNotEmpty() && action in DiscuzParser.NOTICE_ACTIONS) a.remove()
                    }
                }
                // Without a dedicated body element the whole row is used. Labels that are empty,
                // equal the type, or are action words are stripped so they don't appear in the
                // notice text.
                if (body0 == null) {
                    body.select("a, p, span, em, cite, i, div").forEach { el ->
                        val lbl = DiscuzParser.collapse(el.text())
                        if (lbl.isEmpty() || lbl == type || lbl in DiscuzParser.NOTICE_ACTIONS) el.remove()
                    }
                }
                val text = DiscuzParser.collapse(body.text())
                if (text.isEmpty()) null
                else {
                    // 最后一个指向主题且有文字的链接。
                    val threadLink = body.select("a[href]").lastOrNull {
                        DiscuzParser.extractTid(it.attr("href")) != null && it.text().isNotBlank()
                    }
                    val subject = DiscuzParser.collapse(threadLink?.text().orEmpty())
                    // lead is kept only when a subject exists and is actually removed from the
                    // end. Otherwise the full text is the summary and the subject is left empty.
                    val lead = text.removeSuffix(subject).trim()
                        .takeIf { subject.isNotEmpty() && it.isNotEmpty() && it != text }
                    val tid = threadLink?.attr("href")?.let { DiscuzParser.extractTid(it) }
                        ?: root.select("a[href]").firstNotNullOfOrNull { DiscuzParser.extractTid(it.attr("href")) }
                    // A pid is taken only from links whose tid equals the notice's tid, which
                    // includes both being null.
                    val pid = root.select("a[href]").firstNotNullOfOrNull { a ->
                        val href = a.attr("href")
                        if (DiscuzParser.extractTid(href) == tid) DiscuzParser.POST_PID_RE.find(href)?.groupValues?.get(1)
                        else null
                    }
                    val au = root.selectFirst("dd.avt a[href*=uid=], dd.m a[href*=uid=]")?.attr("href")
                        ?.let { DiscuzParser.UID_RE.find(it)?.groupValues?.get(1) }.orEmpty()
                    val authorName = if (au.isNotEmpty())
                        DiscuzParser.collapse((body0 ?: root).select("a[href*=uid=]")
                            .firstOrNull { DiscuzParser.UID_RE.find(it.attr("href"))?.groupValues?.get(1) == au && it.text().isNotBlank() }
                            ?.text().orEmpty()) else ""
                    val isNew = root.hasClass("new") || root.selectFirst(".new") != null ||
                        body0?.attr("style")?.replace(" ", "")?.contains("font-weight:bold") == true
                    ForumNotice(
                        root.id().ifEmpty { root.attr("notice") }.ifEmpty { text.hashCode().toString() },
                        lead ?: text,
                        type,
                        if (lead != null) subject else "",
                        authorName,
                        if (au.isNotEmpty()) DiscuzSite.avatar(au, "medium") else "",
                        tid,
                        pid,
                        isNew,
                        "",
                        -1L,
                    )
                }
            }
        }
        2 -> run {
            val line = p1 as ForumAttachment
            // A non-numeric aid maps to Long.MAX_VALUE, so it sorts after all numeric ones in
            // ascending order.
            line.aid.toLongOrNull() ?: Long.MAX_VALUE
        }
        3 -> run {
            val p = p1 as ForumAttachment
            p.aid
        }
        4 -> run {
            val p = p1 as Element
            p.outerHtml()
        }
        5 -> run {
            val x = p1 as MatchResult
            x.groupValues[1]
        }
        6 -> run {
            val it = p1 as Element
            it.data()
        }
        7 -> run {
            val it = p1 as Byte
            "%02x".format(it.toInt() and 0xFF)
        }
        8 -> run {
            val n = p1 as BbCodeRenderer.Node
            BbCodeRenderer.plainOf(n)
        }
        9 -> run {
        }
        10 -> run {
            val c = p1 as PmConversation
            ForumListRow(
                id = "pm:" + c.plid.ifBlank { "uid:" + c.toUid },
                title = c.toUsername,
                date = c.timeText,
                meta = DrawableUtils.summary(c.lastMessage),
                avatarRes = R.drawable.ic_mail,
                avatarUrl = c.avatar.ifBlank { null },
                dateDescription = c.toUsername,
                read = c.isUnread,
                pmToUid = c.toUid,
                pmToUsername = c.toUsername,
            )
        }
        11 -> run {
        }
        12 -> run {
        }
        13 -> run {
            val core = p1 as String
            core.trim()
        }
        14 -> run {
            val it = p1 as EditorAttachment
            it.aid
        }
        15 -> run {
            val it = p1 as MatchResult
            // Throws NumberFormatException if the match is not a decimal that fits in Int.
            it.value.toInt()
        }
        16 -> run {
            val glyph = p1 as RichDocument.Glyph
            glyph.char_.toString()
        }
        17 -> run {
            val src = p1 as File
            val ok = runCatching {
                RandomAccessFile(src, "r").use { raf ->
                    if (raf.length() < 12) false else {
                        val magic = raf.readInt()
                        if (magic == 0x74746366) { // ttcf
                            raf.skipBytes(4)
                            // Offsets and the count are read as unsigned 32-bit values.
                            val numFonts = raf.readInt().toLong() and 0xFFFFFFFFL
                            // Between 1 and 256 fonts are accepted, and the offset table (12 + 4·n
                            // bytes) must fit inside the file. For example, 2 fonts need at least
                            // 20 bytes.
                            if (numFonts !in 1L..256L || 12 + numFonts * 4 > raf.length()) false
                            else (0 until numFonts).map { i ->
                                raf.seek(12 + i * 4); raf.readInt().toLong() and 0xFFFFFFFFL
                            }.let { it.isNotEmpty() && it.all { offset -> validSfntFace(raf, offset) } }
                        } else if (magic in SFNT_VERSIONS) validSfntFace(raf, 0) else false
                    }
                }
            }.getOrDefault(false)
            // Throws IllegalArgumentException with "not_a_font" when the check fails.
            require(ok) { "not_a_font" }
        }
        18 -> run {
            val n = p1 as org.w3c.dom.Node
            // attributes is null for non-element DOM nodes, which gives null.
            n.attributes?.getNamedItem("name")?.nodeValue?.trim()
        }
        19 -> run {
            val s = p1 as String
            s.isNotEmpty()
        }
        20 -> run {
            val merged = p1 as ReaderSettings
            // Forces source to "source_han" and keeps every other setting.
            merged.copy(source = "source_han")
        }
        21 -> run {
            val it = p1 as ReaderLine
            it.text
        }
        22 -> run {
            // The range is 0x10000..0x7FFFFFFF. The largest draw, 0x7FFEFFFF plus 0x10000, equals
            // Int.MAX_VALUE, so it never overflows.
            Random.nextInt(0x7FFF0000) + 0x10000
        }
        23 -> run {
            p1 == null
        }
        else -> p1
    }
}
