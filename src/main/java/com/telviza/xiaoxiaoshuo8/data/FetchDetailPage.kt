package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.core.AppError
import com.telviza.xiaoxiaoshuo8.core.AppException
import com.telviza.xiaoxiaoshuo8.data.jieqi.JieqiApi
import com.telviza.xiaoxiaoshuo8.data.jieqi.JieqiParser
import com.telviza.xiaoxiaoshuo8.data.jieqi.JieqiSite
import com.telviza.xiaoxiaoshuo8.data.jieqi.ReaderProtocol
import com.telviza.xiaoxiaoshuo8.model.Book
import com.telviza.xiaoxiaoshuo8.model.BookDetail
import com.telviza.xiaoxiaoshuo8.model.Chapter
import com.telviza.xiaoxiaoshuo8.ui.base.failParse
import com.telviza.xiaoxiaoshuo8.ui.base.requireSuccess

// qby_reader=v1 阅读器协议：书页追加该 query，服务端回 JSON；拿不到 payload 即按 HTML 旧站解析。
// 书页 → payload（book+全量章节，一次拿齐）。
internal suspend fun BookRepository.fetchDetailPage(bookUrl:String):JieqiApi.DetailPage{
    // 转为绝对 URL，只接书籍详情页
    val url = JieqiSite.absolute(bookUrl)?.takeIf(JieqiSite::isBookUrl)
        ?: throw AppException(AppError.Parse)
    // 协议请求：追加 qby_reader 标记，非成功的 HTTP 响应由 requireSuccess 拦截
    val resp = api.engine.get(url + "?qby_reader=v1", api.defaults)
    // Checked before reading any payload, so an error response is never parsed.
    resp.requireSuccess()
    ReaderProtocol.payload(resp, url)?.let {
        // payload 可确认这是一次协议请求，不能再回退抓旧 HTML 伪装成成功。
        val canonical = ReaderProtocol.canonicalPath(url) ?: failParse()
        val arr = it.optJSONArray("chapters") ?: failParse()
        // 不变量：成功构造的 Book 必有章节。
        val seen = HashSet<String>()
        val chapters = ArrayList<Chapter>(arr.length()).apply {
            for (i in 0 until arr.length()) {
                // One non-object entry fails the whole page rather than being skipped.
                val o = arr.optJSONObject(i) ?: failParse()
                val href = ReaderProtocol.chapterUrl(o.opt("id"), canonical)
                // Duplicate hrefs are dropped and the index comes from size, so indices stay
                // contiguous: ids a, b, a give indices 0 and 1.
                if (seen.add(href)) add(Chapter(size, ReaderProtocol.requiredText(o), href, o.optString("volume", "")))
            }
        }.takeIf(List<Chapter>::isNotEmpty) ?: failParse()
        // latestChapter uses the last title matching CHAPTER_TITLE_RE, else the last chapter;
        // chapters is non-empty, so last() cannot throw.
        val book = Book(
            url = url, title = ReaderProtocol.requiredText(it),
            author = it.optString("author", ""), intro = it.optString("intro", ""),
            cover = JieqiSite.absolute(it.optString("cover", "")) ?: JieqiSite.guessCover(url),
            latestChapter = chapters.lastOrNull { c -> Chapter.CHAPTER_TITLE_RE.containsMatchIn(c.title) }?.title
                ?: chapters.last().title,
            lastUpdate = it.optString("updated", ""), status = it.optString("status", ""),
            wordCount = it.optString("wordCount", ""))
        // false marks a protocol result; the HTML fallback passes true.
        return JieqiApi.DetailPage(BookDetail(book, chapters, emptyList()), false)
    }
    // 无协议 payload 才按旧站解析
    val detail = JieqiParser.parseBookDetail(resp.document(), url).takeIf { it.chapters.isNotEmpty() }
        ?: throw AppException(AppError.Parse)
    return JieqiApi.DetailPage(detail, true)
}
