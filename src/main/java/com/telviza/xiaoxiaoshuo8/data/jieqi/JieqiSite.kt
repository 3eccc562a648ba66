/*
 * Turns links into site-relative paths and classifies them as book or chapter routes. pathOf is
 * the entry point: absolute, bookIdOf, guessCover and the two predicates all pass input through it
 * first. As a result, a foreign host or empty input yields null, an empty cover string or false.
 * BASE is reread from the system property on every access, so URLs built after the property
 * changes use the new root.
 */
package com.telviza.xiaoxiaoshuo8.data.jieqi

import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.model.Category

import java.net.URI

/**
 * JieQi 站点的 URL 解析与分类表。所有方法接受 path 或同站完整 URL；
 * 返回 path 时都以 `/` 开头。
 */
object JieqiSite {
    /** 站点根，取自设置 `book.origin`（系统属性），未设置时为本站；运行与测试借此指向本机替身站点。 */
    val BASE: String get() = System.getProperty("book.origin")?.trimEnd('/') ?: "https://www.xiaoxiaoshuo8.com"

    /** 本站各域名，加上 [BASE] 的主机。 */
    val ALLOWED_HOSTS get() = setOf("www.xiaoxiaoshuo8.com", "xiaoxiaoshuo8.com", "m.xiaoxiaoshuo8.com", URI(BASE).host)
    /**
     * Matches a book root such as /12_345 or /12_345/; group 1 is the directory number and group 2
     * the book number.
     */
    val BOOK_PATH = Regex("""^/(\d+)_(\d+)/?$""")
    /**
     * Matches a chapter page such as /12_345/6789.html with the same two groups.
     */
    val CHAPTER_PATH = Regex("""^/(\d+)_(\d+)/(\d+)\.html$""")

    val CATEGORIES: List<Category> = listOf(
        Category(R.string.category_home, ""),
        Category(R.string.category_xuanhuan, "/xuanhuanxiaoshuo/"),
        Category(R.string.category_xiuzhen, "/xiuzhenxiaoshuo/"),
        Category(R.string.category_dushi, "/dushixiaoshuo/"),
        Category(R.string.category_chuanyue, "/chuanyuexiaoshuo/"),
        Category(R.string.category_wangyou, "/wangyouxiaoshuo/"),
        Category(R.string.category_kehuan, "/kehuanxiaoshuo/"),
        Category(R.string.category_rank, "/paihangbang/"),
        Category(R.string.category_all, "/xiaoshuodaquan/"),
    )

    /** 将 path 或同站完整 URL 规范化为 path；无法识别则返回 `null`。 */
    fun pathOf(url: String): String? {
        // The fragment is cut before the query, so both a?b#c and a#c?b reduce to a.
        val s = url.trim().substringBefore('#').substringBefore('?')
        if (s.isEmpty()) return null
        // Input without a scheme is taken as a path with no host check: 12_345/ becomes /12_345/.
        if (!s.contains("://")) return if (s.startsWith("/")) s else "/$s"
        // Strings that URI rejects, such as ones containing spaces, become null here.
        val uri = runCatching { URI(s) }.getOrNull() ?: return null
        val host = uri.host?.lowercase() ?: return null
        // ALLOWED_HOSTS is rebuilt from BASE on each call.
        if (host !in ALLOWED_HOSTS) return null
        // An allowed origin with no path maps to /.
        return uri.path?.takeIf { it.isNotEmpty() } ?: "/"
    }

    /** 将 path 或同站 URL 拼到站点根得到绝对 URL。 */
    fun absolute(url: String): String? = pathOf(url)?.let { "$BASE$it" }

    /** 取路径中的 `book_id`（`/<dir>_<book>/` 取 group(2)；章节 URL 同样可解析）。 */
    fun bookIdOf(url: String): String? {
        val path = pathOf(url) ?: return null
        // The book form is tried first; for /12_345/6789.html it fails, and the chapter pattern
        // then yields 345.
        BOOK_PATH.find(path)?.let { return it.groupValues[2] }
        CHAPTER_PATH.find(path)?.let { return it.groupValues[2] }
        return null
    }

    /** book_url 的固定 `s.jpg` 规则：`/files/article/image/<dir>/<book>/<book>s.jpg`。 */
    fun guessCover(bookUrl: String): String {
        // Non-book input, including a chapter URL, gives an empty string rather than null.
        val path = pathOf(bookUrl) ?: return ""
        val match = BOOK_PATH.find(path) ?: return ""
        val (dir, book) = match.destructured
        // For /12_345/ this gives BASE followed by /files/article/image/12/345/345s.jpg.
        return "$BASE/files/article/image/$dir/$book/${book}s.jpg"
    }

    fun isBookUrl(url: String): Boolean = pathOf(url)?.let { BOOK_PATH.matches(it) } ?: false

    fun isChapterUrl(url: String): Boolean = pathOf(url)?.let { CHAPTER_PATH.matches(it) } ?: false
}
