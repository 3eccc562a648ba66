/*
 * Fetches book-site pages through the shared engine and turns them into book models. detailPage
 * first asks for the reader-protocol JSON and falls back to parsing the old HTML page, tagging the
 * result with which path produced it. parseDetail then overlays an update time and a cover that it
 * fetches in parallel from the metadata endpoint. chapter, txt, category and search each send one
 * request, check it with requireSuccess, and hand the body to JieqiParser or return its text.
 * Every request uses the defaults options except txt, which copies them with a larger byte cap.
 */
package com.telviza.xiaoxiaoshuo8.data.jieqi

import com.telviza.xiaoxiaoshuo8.core.AppError
import com.telviza.xiaoxiaoshuo8.core.AppException
import com.telviza.xiaoxiaoshuo8.model.Book
import com.telviza.xiaoxiaoshuo8.model.BookDetail
import com.telviza.xiaoxiaoshuo8.model.BookListPage
import com.telviza.xiaoxiaoshuo8.model.Chapter
import com.telviza.xiaoxiaoshuo8.model.ChapterContent
import com.telviza.xiaoxiaoshuo8.net.OkHttpEngine
import com.telviza.xiaoxiaoshuo8.net.ReqOptions
import com.telviza.xiaoxiaoshuo8.ui.base.failParse
import com.telviza.xiaoxiaoshuo8.ui.base.requireSuccess
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/** 书站接口：书页（阅读器协议或旧站 HTML）、书城分类、搜索、正文与整本 TXT。 */
class JieqiApi(val engine: OkHttpEngine) {
    /**
     * Request options shared by every call here; txt copies them with a larger maxBytes instead of
     * changing them.
     */
    val defaults = ReqOptions()

    // qby_reader=v1 阅读器协议：书页追加该 query，服务端回 JSON；拿不到 payload 即按 HTML 旧站解析。
    // 书页 → payload（book+全量章节，一次拿齐）。
    fun detailPage(bookUrl: String): DetailPage {
        // 转为绝对 URL，只接书籍详情页
        val url = JieqiSite.absolute(bookUrl)?.takeIf(JieqiSite::isBookUrl)
            ?: throw AppException(AppError.Parse)
        // 协议请求：追加 qby_reader 标记，非成功的 HTTP 响应由 requireSuccess 拦截
        val resp = engine.get(url + "?qby_reader=v1", defaults)
        resp.requireSuccess()
        ReaderProtocol.payload(resp, url)?.let {
            // payload 可确认这是一次协议请求，不能再回退抓旧 HTML 伪装成成功。
            val canonical = ReaderProtocol.canonicalPath(url) ?: failParse()
            val arr = it.optJSONArray("chapters") ?: failParse()
            // 不变量：成功构造的 Book 必有章节。
            val seen = HashSet<String>()
            // Each chapter's index is the list size at the moment it is added, so indexes stay
            // contiguous when a duplicate href is skipped. For example, ids 1, 1, 2 give only
            // chapters 0 and 1.
            val chapters = ArrayList<Chapter>(arr.length()).apply {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: failParse()
                    val href = ReaderProtocol.chapterUrl(o.opt("id"), canonical)
                    if (seen.add(href)) add(Chapter(size, ReaderProtocol.requiredText(o), href, o.optString("volume", "")))
                }
            }.takeIf(List<Chapter>::isNotEmpty) ?: failParse()
            // latestChapter takes the last chapter whose title matches CHAPTER_TITLE_RE, otherwise
            // the last chapter. last() cannot throw because an empty list already failed above.
            // The cover falls back to guessCover whenever absolute yields null for the cover
            // field.
            val book = Book(
                url = url, title = ReaderProtocol.requiredText(it),
                author = it.optString("author", ""), intro = it.optString("intro", ""),
                cover = JieqiSite.absolute(it.optString("cover", "")) ?: JieqiSite.guessCover(url),
                latestChapter = chapters.lastOrNull { c -> Chapter.CHAPTER_TITLE_RE.containsMatchIn(c.title) }?.title
                    ?: chapters.last().title,
                latestTime = it.optString("updated", ""), status = it.optString("status", ""),
                wordCount = it.optString("wordCount", ""))
            // The second argument is false here and true for the HTML fallback below, so callers
            // can tell the two sources apart.
            return DetailPage(BookDetail(book, chapters, emptyList()), false)
        }
        // 无协议 payload 才按旧站解析
        val detail = JieqiParser.parseBookDetail(resp.document(), url).takeIf { it.chapters.isNotEmpty() }
            ?: throw AppException(AppError.Parse)
        return DetailPage(detail, true)
    }

    /**
     * Runs both metadata lookups concurrently on the IO dispatcher and waits for both. A blank
     * update time keeps the page's own time, and the cover is replaced only when the remote value
     * is an http or https URL. metadataOrEmpty turns failures into an empty string, so neither
     * lookup can fail the detail.
     */
    suspend fun parseDetail(page: DetailPage, bookUrl: String): BookDetail = coroutineScope {
        val latestTimeDeferred = async(Dispatchers.IO) { metadataOrEmpty(bookUrl, "lastupdate") }
        val remoteCoverDeferred = async(Dispatchers.IO) { metadataOrEmpty(bookUrl, "img") }
        val detail = page.detail
        val latestTime = latestTimeDeferred.await()
        val remoteCover = remoteCoverDeferred.await()
        detail.copy(
            book = detail.book.copy(
                latestTime = latestTime.ifBlank { detail.book.latestTime },
                cover = remoteCover.takeIf { it.startsWith("http://") || it.startsWith("https://") }
                    ?: detail.book.cover
            )
        )
    }

    /** 旧站的书籍元数据（`lastupdate` 更新时间、`img` 封面地址），纯文本；取不到时为空串。 */
    fun metadataOrEmpty(bookUrl: String, key: String): String = runCatching {
        // This return leaves metadataOrEmpty with an empty string when the URL has no book id. Any
        // exception from the request or from requireSuccess also ends as an empty string through
        // getOrDefault.
        val id = JieqiSite.bookIdOf(bookUrl) ?: return ""
        val resp = engine.get(JieqiSite.BASE + "/modules/article/meta.php?id=" + id + "&key=" + key, defaults)
        resp.requireSuccess()
        resp.text().trim()
    }.getOrDefault("")

    /** 正文页：`#content` 按 `<br>` 拆段并去推广行；上一章/下一章只认本站章节链接。 */
    fun chapter(url: String): ChapterContent {
        val chapterUrl = JieqiSite.absolute(url)?.takeIf(JieqiSite::isChapterUrl) ?: failParse()
        val resp = engine.get(chapterUrl, defaults)
        resp.requireSuccess()
        val doc = resp.document()
        // Uses the .bookname h1 first, then any h1, and an empty title when neither exists.
        val title = (doc.selectFirst(".bookname h1") ?: doc.selectFirst("h1"))?.text()?.trim().orEmpty()
        val paragraphs = JieqiParser.blockText(doc.selectFirst("#content") ?: failParse())
            .lines().filter { !JieqiParser.isPromo(it) }
        // Takes the first anchor whose trimmed text is one of the labels and resolves it to an
        // absolute URL, using the raw href when absUrl is blank. The link is kept only if it is a
        // chapter URL, so a label pointing at a book page or elsewhere gives null.
        fun link(labels: Set<String>): String? = doc.select("a[href]")
            .firstOrNull { it.text().trim() in labels }
            ?.let { JieqiSite.absolute(it.absUrl("href").ifBlank { it.attr("href") }) }
            ?.takeIf(JieqiSite::isChapterUrl)
        return ChapterContent(title, paragraphs, link(JieqiParser.PREV_LABELS), link(JieqiParser.NEXT_LABELS), false)
    }

    /** 整本 TXT；[onProgress] 收到已读字节与 Content-Length（未知为 -1）。 */
    fun txt(bookUrl: String, onProgress: (Long, Long) -> Unit): String {
        val id = JieqiSite.bookIdOf(bookUrl) ?: failParse()
        // Raises the byte cap to 64 × 1024 × 1024 = 67,108,864 bytes for this download only.
        val options = defaults.copy(maxBytes = 64L * 1024 * 1024)
        val request = OkHttpEngine.buildRequest(JieqiSite.BASE + "/modules/article/txtarticle.php?id=" + id, options, null)
        // Uses execute instead of get so that onProgress receives byte counts while the body is
        // read.
        val resp = engine.execute(request, options, onProgress)
        resp.requireSuccess()
        return resp.text()
    }

    /** 书城分类页（[path] 取自 [JieqiSite.CATEGORIES]）。 */
    suspend fun category(path: String): BookListPage = withContext(Dispatchers.IO) {
        val resp = engine.get(JieqiSite.BASE + path, defaults)
        resp.requireSuccess()
        JieqiParser.parseListPage(resp.document())
    }

    /** 按书名/作者搜索；站点只有一个结果时会直接跳到书页。 */
    suspend fun search(keyword: String): List<Book> = withContext(Dispatchers.IO) {
        // The keyword is URL-encoded as UTF-8 before it goes into the query string.
        val resp = engine.get(JieqiSite.BASE + "/modules/article/search.php?searchkey=" + URLEncoder.encode(keyword, "UTF-8"), defaults)
        resp.requireSuccess()
        // A single hit redirects to the book page, so the final URL decides the result. A book URL
        // is parsed as a detail page and its one book is returned. Otherwise the books of every
        // section of the list page are flattened in order.
        val finalUrl = resp.finalUrl.orEmpty()
        if (JieqiSite.isBookUrl(finalUrl)) listOf(JieqiParser.parseBookDetail(resp.document(), JieqiSite.absolute(finalUrl)!!).book)
        else JieqiParser.parseListPage(resp.document()).sections.flatMap { it.books }
    }
}
