/*
 * Checks JieqiParser and ReaderProtocol on inline HTML, text and HttpResponse values, with
 * expected URLs absolute under JieqiSite.BASE. The book page has a latest-chapters block that
 * repeats a chapter listed later, plus a duplicate link, a link into another book and a chapter
 * link outside the list. The txt case feeds a whole-book text and the known chapter list, and
 * expects chapter bodies plus a callback for each chapter that is not found.
 */
package com.telviza.xiaoxiaoshuo8.data.jieqi

import com.telviza.xiaoxiaoshuo8.core.AppException
import com.telviza.xiaoxiaoshuo8.model.Chapter
import com.telviza.xiaoxiaoshuo8.net.HttpResponse
import org.jsoup.Jsoup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class JieqiParserTest {
    private val base = JieqiSite.BASE
    private val bookUrl = "$base/1_123/"

    @Test
    fun bookDetailSortsLatestVolumesAndForeignLinks() {
        val html = """<html><body>
            <div id="fmimg"><img src="/files/article/image/1/123/123s.jpg"></div>
            <div id="info"><h1>书名</h1><p>作者：甲乙 状态：连载</p><p>字数：12,345字</p></div>
            <div id="intro">第一行<br>第二行<script>x()</script></div>
            <div id="list">
              <dl><dt>《书名》最新章节</dt><dd><a href="/1_123/3.html">第三章 终</a></dd></dl>
              <dl><dt>第一卷 起</dt><dd><a href="/1_123/1.html">第一章 始</a></dd>
                <dd><a href="/1_123/1.html">第一章 始</a></dd><dd><a href="/2_999/5.html">别的书</a></dd></dl>
              <dl><dt>正文</dt><dd><a href="/1_123/3.html">第三章 终</a></dd></dl>
            </div>
            <footer><a href="/1_123/9.html">第九章</a></footer>
            </body></html>"""
        // The main catalogue comes from the volumes after the latest block. The duplicate 1.html,
        // the 2_999 link and the footer link are all dropped, and indexes count from 0. A dt that
        // reads as the main body gives an empty volume name.
        val detail = JieqiParser.parseBookDetail(Jsoup.parse(html, bookUrl), bookUrl)
        assertEquals(
            listOf(Chapter(0, "第一章 始", "$base/1_123/1.html", "第一卷 起"), Chapter(1, "第三章 终", "$base/1_123/3.html", "")),
            detail.chapters,
        )
        // The latest block is parsed on its own: its index starts at 0 and it has no volume.
        assertEquals(listOf(Chapter(0, "第三章 终", "$base/1_123/3.html", "")), detail.latestChapters)
        with(detail.book) {
            assertEquals("书名", title)
            assertEquals("甲乙", author)
            assertEquals("连载", status)
            assertEquals("12,345字", wordCount)
            // <br> turns into a newline and the script text is dropped.
            assertEquals("第一行\n第二行", intro)
            assertEquals("第三章 终", latestChapter)
            assertEquals("$base/files/article/image/1/123/123s.jpg", cover)
        }
        // A page without the book markup throws rather than returning an empty book.
        assertThrows(AppException::class.java) { JieqiParser.parseBookDetail(Jsoup.parse("<p>x</p>", bookUrl), bookUrl) }
    }

    @Test
    fun txtSplitsOnTitlesWithVolumePrefixAndDropsPromo() {
        val chapters = listOf(
            Chapter(0, "第一章 始", "$base/1_123/1.html", ""),
            Chapter(1, "第二章 缺", "$base/1_123/2.html", ""),
            Chapter(2, "第三章 终", "$base/1_123/3.html", ""),
        )
        // The raw text has a title line, a heading with a volume prefix, a full-width indent, a
        // site-promo line, a heading with spaces between its characters, an HTML entity and a
        // to-be-continued trailer. The expected result trims the indent, drops the promo and the
        // trailer, decodes the entity, and reports the chapter 2 heading as missing.
        val raw = "书名\n第一卷 第一章 始\n　　正文一\n本站最新网址：xx\n\n第 三 章 终\n正文&amp;三\n（未完待续）"
        val unmatched = ArrayList<Chapter>()
        val parts = JieqiParser.splitTxtChapters(raw, chapters) { unmatched += it }
        assertEquals(listOf(chapters[1]), unmatched)
        assertEquals(listOf(chapters[0] to listOf("正文一"), chapters[2] to listOf("正文&三")), parts)
    }

    @Test
    fun readerProtocolBindsPayloadToRoute() {
        // Builds a 200 response with the given content type, final URL and UTF-8 body.
        fun response(type: String, body: String, url: String = "$base/1_123/") =
            HttpResponse(200, url, type, body.toByteArray(), "UTF-8")
        // An HTML page is not a protocol payload, so the result is null rather than an error.
        assertNull(ReaderProtocol.payload(response("text/html; charset=utf-8", "<p/>"), "/1_123"))
        // JSON with version 1 and a path equal to the requested book's route is accepted, and
        // requiredText reads its title.
        val json = ReaderProtocol.payload(response("application/json", """{"version":1,"path":"/1_123/","title":"T"}"""), bookUrl)
        assertEquals("T", json?.let(ReaderProtocol::requiredText))
        assertThrows(AppException::class.java) {
            // version given as a string is rejected.
            ReaderProtocol.payload(response("application/json", """{"version":"1","path":"/1_123/"}"""), bookUrl)
        }
        // A response whose final URL is another book's route is rejected even though it is HTML.
        assertThrows(AppException::class.java) { ReaderProtocol.payload(response("text/html", "", "$base/1_456/"), bookUrl) }
        assertThrows(AppException::class.java) { ReaderProtocol.payload(response("text/plain", ""), bookUrl) }
        // The chapter id must be a string; a number throws.
        assertEquals("$base/1_123/678.html", ReaderProtocol.chapterUrl("678", "/1_123/"))
        assertThrows(AppException::class.java) { ReaderProtocol.chapterUrl(678, "/1_123/") }
    }
}
