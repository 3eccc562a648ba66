/*
 * Checks the Discuz parsers directly on inline HTML, JSON, URLs and small page-loader lambdas,
 * with no server involved. Expected absolute URLs are built from DiscuzSite.ORIGIN, so relative
 * paths in the input must resolve against that origin, while links from other hosts are kept or
 * dropped as each case states. The locatePostPage case also counts loader calls to bound how many
 * pages the search fetches.
 */
package com.telviza.xiaoxiaoshuo8.data.discuz

import com.telviza.xiaoxiaoshuo8.core.AppException
import org.json.JSONObject
import org.jsoup.Jsoup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class DiscuzParsersTest {
    private val origin = DiscuzSite.ORIGIN

    @Test
    fun messageImagesPreferZoomfileAndDropDecorativeAndForeign() {
        // Four images go in: a smiley under static/image, one with both zoomfile and file, one
        // from another host, and one whose file attribute carries a |suffix. Only the two
        // attachments come out: the first from zoomfile rather than its .thumb.jpg, the second
        // with the suffix cut off.
        val html = """<img src="static/image/smiley/1.gif">""" +
            """<img zoomfile="data/attachment/forum/a.jpg" file="data/attachment/forum/a.jpg.thumb.jpg">""" +
            """<img src="https://elsewhere.example/x.png"><img file="data/attachment/forum/b.jpg|x">"""
        assertEquals(
            listOf("$origin/data/attachment/forum/a.jpg", "$origin/data/attachment/forum/b.jpg"),
            DiscuzParser.extractMessageImages(html),
        )
        val foreign = "https://elsewhere.example/data/attachment/forum/a.jpg"
        // Of the thumbnail and the ?x=1 copy of the same attachment, only the first one listed is
        // kept. The same path on another host counts as a different image and stays.
        assertEquals(
            listOf("$origin/data/attachment/forum/a.jpg.thumb.jpg", foreign),
            DiscuzParser.dedupeImages(listOf("$origin/data/attachment/forum/a.jpg.thumb.jpg", "$origin/data/attachment/forum/a.jpg?x=1", foreign)),
        )
    }

    @Test
    fun pagesTidsAndActionResults() {
        // A total of 45 at 20 per page gives 3 pages. With a total of 0, the count on the current
        // page decides: a full page 2 of 20 implies a page 3, and 5 items on page 2 make it the
        // last.
        assertEquals(3, DiscuzParser.pageCount(45, 20, 0, 1))
        assertEquals(3, DiscuzParser.pageCount(0, 20, 20, 2))
        assertEquals(2, DiscuzParser.pageCount(0, 20, 5, 2))
        // The tid is read from ptid in a findpost redirect and from the first number in a
        // thread-N-N-N.html path. A malformed thread path gives null.
        assertEquals("7", DiscuzParser.extractTid("forum.php?mod=redirect&goto=findpost&ptid=7&pid=9"))
        assertEquals("12", DiscuzParser.extractTid("/thread-12-1-1.html"))
        assertNull(DiscuzParser.extractTid("/thread-12abc.html"))
        // null means success. With no markers required, a plain CDATA message counts as success.
        // With "succeed" required but absent, the message itself is returned as the error. An
        // alert_error div is returned even when the marker list is empty.
        assertNull(DiscuzParser.parseActionResult("<root><![CDATA[回复发布成功]]></root>", emptyList()))
        assertEquals("抱歉，您没有权限", DiscuzParser.parseActionResult("<root><![CDATA[抱歉，您没有权限]]></root>", listOf("succeed")))
        assertEquals("需要验证码", DiscuzParser.parseActionResult("<div class=\"alert_error\">需要验证码</div><![CDATA[失败]]>", emptyList()))
    }

    @Test
    fun locatePostPageSearchesAscendingPages() {
        // Counts loader calls, so the assertion after the search can bound how many pages it
        // fetched.
        var loads = 0
        // 5 pages of 10 pids: page p holds (p-1)*10+1 .. p*10.
        val loader = { p: Int -> loads++; 5 to (1..10).map { "${(p - 1) * 10 + it}" } }
        // pid 37 is on page 4, which holds 31..40. The search must find it in no more than 12
        // loads.
        assertEquals(4, DiscuzParser.locatePostPage("37", loader))
        assertTrue(loads <= 12)
        // On each of the 3 pages, 11 and 13 straddle pid 12 but 12 is absent, so the result is
        // null.
        assertNull(DiscuzParser.locatePostPage("12", { 3 to listOf("11", "13") }))
        // A pid that is not a number gives null.
        assertNull(DiscuzParser.locatePostPage("x", loader))
        // Other threads' posts fall between this thread's later replies, so page 1 is dense and
        // later pages are far apart in pid: the pages already ruled out stay ruled out.
        val sparse = { p: Int -> 24 to (1..10).map { "${if (p == 1) it else 10 + (p - 2) * 1000 + it}" } }
        assertEquals(9, DiscuzParser.locatePostPage("7011", sparse))
    }

    @Test
    fun favoritesFallBackToTidAndSkipRowsWithoutId() {
        // The first row has an empty id, so the search falls back to tid 5, and its HTML-escaped
        // title is unescaped. The second row has neither id nor tid and is skipped.
        val json = JSONObject("""{"Variables":{"list":[{"id":"","tid":"5","title":"A&amp;B","favid":"9"},{"title":"none"}]}}""")
        val rows = DiscuzParser.parseFavorites(json)
        assertEquals(1, rows.size)
        assertEquals("5", rows[0].tid)
        assertEquals("A&B", rows[0].subject)
        assertEquals("9", rows[0].favoriteId)
    }

    @Test
    fun replyQuoteValidity() {
        // The quote is built for tid "1" and pid "2". Each false case below breaks one condition:
        // another pid, a reppost that differs from the pid, or a [quote] tag that is never closed.
        fun quote(reppost: String = "2", excerpt: String = "[quote]hi[/quote]") = DiscuzReplyQuote(
            "1", "2", linkedMapOf("noticetrimstr" to excerpt, "noticeauthor" to "a", "noticeauthormsg" to "m", "reppid" to "2", "reppost" to reppost),
        )
        assertTrue(quote().isValidFor("1", "2"))
        assertFalse(quote().isValidFor("1", "3"))
        assertFalse(quote(reppost = "3").isValidFor("1", "2"))
        assertFalse(quote(excerpt = "[quote]hi").isValidFor("1", "2"))
    }

    @Test
    fun upgradePatterns() {
        // Thousands separators stay inside the captured remainder.
        assertEquals("1,200", DiscuzUpgradeParser.remainingPattern.find("距离下一级还需：1,200 积分")?.groupValues?.get(1))
        assertEquals("300", DiscuzUpgradeParser.creditsPattern.find("积分: 300 ")?.groupValues?.get(1))
        // A label with a character before the credits label does not match, so only the plain
        // credits label is read.
        assertNull(DiscuzUpgradeParser.creditsPattern.find("总积分: 300"))
        // The width value is read, not the max-width before it.
        assertEquals("62.5", DiscuzUpgradeParser.widthPattern.find("max-width: 90%; width: 62.5%")?.groupValues?.get(1))
    }

    @Test
    fun announcementResolvesLinksAndStripsScripts() {
        val base = "$origin/forum.php?mod=announcement&id=1"
        val root = Jsoup.parseBodyFragment(
            "<div><script>x()</script><a href=\"forum.php?mod=viewthread&amp;tid=1\">帖</a>" +
                "<a href=\"javascript:void(0)\">js</a><img src=\"data/attachment/a.jpg\"></div>",
        ).body().child(0)
        // Relative image and link URLs must come back absolute against the origin. A javascript:
        // link loses its href, and the script element is removed.
        val detail = DiscuzAnnouncementParser.detail("1", "t", "a", "d", root, base)
        assertEquals(listOf("$origin/data/attachment/a.jpg"), detail.images)
        val links = Jsoup.parseBodyFragment(detail.messageHtml).select("a")
        assertEquals("$origin/forum.php?mod=viewthread&tid=1", links[0].attr("href"))
        assertFalse(links[1].hasAttr("href"))
        assertFalse(detail.messageHtml.contains("script"))
        // A body whose only image is a smiley is rejected with AppException.
        val empty = Jsoup.parseBodyFragment("<div><img src=\"static/image/smiley/1.gif\"></div>").body().child(0)
        assertThrows(AppException::class.java) { DiscuzAnnouncementParser.detail("1", "t", "a", "d", empty, base) }
    }
}
