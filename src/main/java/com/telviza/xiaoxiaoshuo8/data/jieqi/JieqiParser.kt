/*
 * Turns HTML from jieqi-style novel sites into Book, BookDetail and BookListPage values, and
 * splits a plain-text book into per-chapter line lists. parseListPage passes each matched element
 * to parseItemCard or parseLiWithAuthor. parseBookDetail reads the #info block, then walks the
 * catalog in document order, keeping a map from container element to section so that later links
 * take on their container's section. splitTxtChapters depends on the catalog order that
 * parseBookDetail returns. Every helper and regex is stateless, so the calls need no particular
 * order.
 */
package com.telviza.xiaoxiaoshuo8.data.jieqi

import com.telviza.xiaoxiaoshuo8.model.Book
import com.telviza.xiaoxiaoshuo8.model.BookDetail
import com.telviza.xiaoxiaoshuo8.model.BookListPage
import com.telviza.xiaoxiaoshuo8.model.BookSection
import com.telviza.xiaoxiaoshuo8.model.Chapter
import com.telviza.xiaoxiaoshuo8.ui.base.failParse
import java.util.Locale
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.parser.Parser

/**
 * 杰奇（jieqi）内核网站的 HTML → [Book]/[Chapter] 解析与 TXT 正文切分。
 *
 * 纯函数，不碰网络。
 */
internal object JieqiParser {

    /** 目录分段：`latest` 表示「最新章节」段，`volume` 为所属卷名。 */
    data class CatalogSection(val latest: Boolean = false, val volume: String = "")

    /**
     * Returns null when the link, the absolute URL, the book-URL check or the title is missing, so
     * callers can use mapNotNull. The title uses the last `dl dt a` text and falls back to the
     * image alt.
     */
    fun parseItemCard(card: Element): Book? {
        val link = card.selectFirst("div.image a[href], dl dt a[href]") ?: return null
        val url = JieqiSite.absolute(link.attr("abs:href").ifBlank { link.attr("href") }) ?: return null
        if (!JieqiSite.isBookUrl(url)) return null
        val title = card.select("dl dt a").lastOrNull()?.text()?.trim()
            ?: card.selectFirst("img")?.attr("alt")?.trim() ?: return null
        if (title.isEmpty()) return null
        /**
         * If imageUrl rejects every attribute as a placeholder, the cover is guessed from the book
         * URL.
         */
        val cover = imageUrl(card.selectFirst("img")) ?: JieqiSite.guessCover(url)
        val author = card.selectFirst("dl dt span")?.text()?.trim().orEmpty()  // 「[作者]」
        val intro = card.selectFirst("dd")?.let { blockText(it) }.orEmpty()
        return Book(url, title, author, cover, intro)
    }

    /**
     * The first anchor gives both the URL and the title. ownText excludes child element text, so
     * for `<a>Book</a> / Name` the fallback author is "Name". Rows have no image, so the cover is
     * always guessed.
     */
    fun parseLiWithAuthor(li: Element): Book? {
        val link = li.selectFirst("a[href]") ?: return null
        val url = JieqiSite.absolute(link.attr("abs:href").ifBlank { link.attr("href") }) ?: return null
        if (!JieqiSite.isBookUrl(url)) return null
        val title = link.text().trim()
        if (title.isEmpty()) return null
        // 作者：`span.s5`，或裸 ` / 作者` 文本。
        val author = li.selectFirst("span.s5")?.text()?.trim()
            ?: li.ownText().trim().removePrefix("/").trim()
        return Book(url, title, author, JieqiSite.guessCover(url))
    }

    /** 统一拿图片地址：优先懒加载属性 `data-original/…`，否则 `src`，跳过占位图。 */
    fun imageUrl(img: Element?): String? {
        if (img == null) return null
        var raw: String? = null
        // Attributes are tried in order, lazy-load ones first. Query and fragment are dropped
        // before checking, so "/img/loading.gif?v=2" is tested as "/img/loading.gif" and skipped.
        // Only the winning attribute's name is kept, and it is read again below.
        for (attr in listOf("data-original", "data-src", "data-lazy-src", "lazy-src", "src")) {
            val v = img.attr(attr)
            if (v.isBlank()) continue
            val l = v.substringBefore('?').substringBefore('#').lowercase(Locale.ROOT)
            if (l.startsWith("data:") || l.contains("blank") || l.contains("loading")
                || l.contains("noimage") || l.contains("nopic") || l.endsWith("none.gif")
            ) continue
            raw = attr
            break
        }
        val attr = raw ?: return null
        var url = img.attr(attr)
        // Relative values are resolved with absUrl. If that comes back blank, the raw value goes
        // to JieqiSite.absolute unchanged.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            val abs = img.absUrl(attr)
            if (abs.isNotBlank()) url = abs
        }
        return JieqiSite.absolute(url)
    }

    /**
     * 书城/排行/搜索页：每个 `h2/h3` 标题与其父容器成一栏，栏内 `div.item` 卡片为 Cards，`ol > li` 为
     * Ranked，其余 `li` 为 Compact；同一本书只出现在第一栏。标题之外的书归入末尾无标题的一栏。
     */
    fun parseListPage(doc: Document): BookListPage {
        // seen spans all sections, so a book claimed by an earlier box, or by an earlier style in
        // the same box, is dropped from later ones.
        val seen = HashSet<String>()
        val sections = ArrayList<BookSection>()
        val headings = doc.select("h2, h3").filter { h -> h.parents().none { NON_CATALOG_AREAS.contains(it.normalName()) } }
        // Each heading's parent is its box, and the body is appended last with an empty title.
        // Because the body contains every box, only books not yet seen end up in that final
        // section.
        for ((title, box) in headings.map { it.text().trim() to (it.parent() ?: it) } + ("" to doc.body())) {
            // "li" also matches `ol > li` rows, so ranked items already taken are filtered out by
            // seen, and Compact gets only the rest. A style with no books adds no section.
            for ((query, style) in LIST_STYLES) {
                val books = box.select(query).mapNotNull { if (query == "div.item") parseItemCard(it) else parseLiWithAuthor(it) }
                    .filter { seen.add(it.url) }
                if (books.isNotEmpty()) sections.add(BookSection(title, books, style))
            }
        }
        return BookListPage(sections)
    }

    fun parseBookDetail(doc: Document, finalUrl: String): BookDetail {
        val title = doc.selectFirst("#info h1")?.text()?.trim()
            ?: doc.selectFirst("h1")?.text()?.trim()
            ?: failParse()

        // #info 下各 `<p>` 行（作者/状态/字数等）。
        val infoLines = doc.select("#info p").map { it.text() }
        // The lazy capture stops before the next short "label：" field, so "作者：甲 状态：连载" gives "甲".
        // With no match, the author is empty.
        val author = infoLines.firstNotNullOfOrNull { AUTHOR_RE.find(it)?.groupValues?.get(1)?.trim() } ?: ""
        val intro = doc.selectFirst("#intro")?.let { blockText(it) }
            ?: doc.selectFirst("meta[name=description]")?.attr("content")?.trim().orEmpty()
        val coverEl = doc.selectFirst("#fmimg img, div.image img")
        val cover = coverEl?.let {
            val c = it.attr("abs:src").ifBlank { it.attr("src") }
            JieqiSite.absolute(c)
        } ?: JieqiSite.guessCover(finalUrl)

        // 目录优先锁在正文包 #list 内，拿不到就退回全文兜底。
        val scope = doc.selectFirst("#list") ?: doc
        val bookId = JieqiSite.bookIdOf(finalUrl)
        val chapters = ArrayList<Chapter>()
        val recentChapters = ArrayList<Chapter>()
        val seen = HashSet<String>()
        val recentSeen = HashSet<String>()
        // 分段标题所在容器 → 分段；条目按最近的带分段祖先归类。
        val sections = HashMap<Element, CatalogSection>()

        // Elements come in document order, so a heading must come before its links to register
        // their section. Links that precede it in the same container get no section.
        for (el in scope.select("dt, h2, h3, h4, [role=heading], a[href]")) {
            val ancestors = el.parents()
            // `el.parents()` 从直接父元素往上排；nav/aside/footer 里的不算目录。
            if (ancestors.any { NON_CATALOG_AREAS.contains(it.normalName()) }) continue

            if (el.normalName() != "a") {
                // For example, "《书》最新章节" loses the title prefix and then counts as the latest
                // section. A heading that matches no case is ignored.
                val raw = BOOK_TITLE_PREFIX.replaceFirst(el.text(), "").trim()
                val section = when {
                    // 「最新章节」段只进最近更新列表，不混入全量目录。
                    raw.startsWith("最新章节") -> CatalogSection(latest = true)
                    // 正文目录起点，归入全量（非最新）目录。
                    raw in MAIN_CATALOG_LABELS -> CatalogSection()
                    // 卷名可由 `dt`、`.catalog-volume` 或「第…卷/部/册」前缀标出。
                    (el.normalName() == "dt" || el.hasClass("catalog-volume")
                        || VOLUME_PREFIX.containsMatchIn(raw)) -> CatalogSection(volume = raw)
                    else -> null
                } ?: continue
                // `dt` 的分段作用于所在 `dl`，其余作用于父元素。
                val container = (if (el.normalName() == "dt") ancestors.firstOrNull { it.normalName() == "dl" } else null)
                    ?: el.parent() ?: continue
                // A later heading in the same container replaces the earlier entry, so links after
                // it take the new section.
                sections[container] = section
                continue
            }

            // 标题里的链接（带 `dt/h*` 或 heading 祖先）不算章节。
            if (ancestors.any { (CATALOG_HEADINGS.contains(it.normalName())) || it.attr("role") == "heading" }) {
                continue
            }

            // absUrl is blank when the href cannot be resolved, and then the raw attribute is
            // checked instead.
            val href = el.absUrl("href").ifBlank { el.attr("href") }
            if (!JieqiSite.isChapterUrl(href)) continue
            val chapterUrl = JieqiSite.absolute(href) ?: continue
            // If the page URL yields no book id, links are not filtered by book.
            if (bookId != null && JieqiSite.bookIdOf(chapterUrl) != bookId) continue
            val text = el.text().trim()
            if (text.isEmpty()) continue
            // The nearest ancestor with a registered section decides. If there is none, the link
            // goes to the main catalog with an empty volume.
            val section = ancestors.firstNotNullOfOrNull { sections[it] }
            // The two lists are deduplicated separately, so one URL can appear in both. The first
            // Chapter argument is the index the entry gets in its own list.
            if (section != null && section.latest) {
                if (recentSeen.add(chapterUrl)) {
                    recentChapters.add(Chapter(recentChapters.size, text, chapterUrl, ""))
                }
            } else if (seen.add(chapterUrl)) {
                chapters.add(Chapter(chapters.size, text, chapterUrl, section?.volume ?: ""))
            }
        }

        val status = infoLines.firstNotNullOfOrNull { STATUS_RE.find(it)?.groupValues?.get(1)?.trim() } ?: ""
        val wordCount = infoLines.firstNotNullOfOrNull { WORD_COUNT_RE.find(it)?.groupValues?.get(1)?.trim() } ?: ""
        // 最新章：优先最后一个像章节标题的条目，否则取最后一条。
        val latestChapter = (chapters.lastOrNull { Chapter.CHAPTER_TITLE_RE.containsMatchIn(it.title) }
            ?: chapters.lastOrNull())?.title ?: ""
        val book = Book(
            url = finalUrl,
            title = title,
            author = author,
            cover = cover,
            intro = intro,
            latestChapter = latestChapter,
            status = status,
            wordCount = wordCount,
        )
        return BookDetail(book, chapters, recentChapters)
    }

    /**
     * 切分 TXT 正文：[chapters] 是书页拿到的有序目录。返回每个匹配到标题行的章节 →
     * 正文行列表（标题行之后到下一章标题行之前，已滤推广行）。
     * 命中不到的章节由 [onUnmatched] 上报且不出现在结果里。
     */
    fun splitTxtChapters(
        raw: String,
        chapters: List<Chapter>,
        onUnmatched: (Chapter) -> Unit,
    ): List<Pair<Chapter, List<String>>> {
        val lines = raw.lines()
        val n = lines.size
        // 预计算归一化行（去空白、HTML-unescape）避免逐章重复处理。
        val norm = Array(n) { i ->
            val s = lines[i]
            // Lines are unescaped and then stripped of all whitespace, so they compare with
            // compact(title) regardless of spacing.
            compact(if (s.contains('&')) Parser.unescapeEntities(s, false) else s)
        }
        // -1 marks a chapter whose title line was not found.
        val start = IntArray(chapters.size) { -1 }
        // 按目录顺序往后找，每章只在上一章命中行之后的 20000 行内查找。
        var from = 0
        // from only moves forward after a hit, so titles must appear in catalog order. A miss
        // leaves from unchanged, and a title that is blank after compact stays unmatched.
        for (ci in chapters.indices) {
            val ct = compact(chapters[ci].title)
            if (ct.isEmpty()) continue
            for (i in from until minOf(n, from + 20_000)) {
                val line = norm[i]
                val ok = when {
                    // For example, catalog "第一章 开始" becomes "第一章开始". The line "第一卷 第一章 开始" becomes
                    // "第一卷第一章开始", with the 3-character extra "第一卷" accepted by VOLUME_PREFIX.
                    line == ct -> true
                    // 行首多出 1..16 字的「第…卷/部/册」前缀也算命中。
                    line.length - ct.length in 1..16 && line.endsWith(ct) ->
                        VOLUME_PREFIX.containsMatchIn(line.substring(0, line.length - ct.length))
                    else -> false
                }
                if (ok) {
                    start[ci] = i
                    from = i + 1
                    break
                }
            }
        }
        val end = IntArray(chapters.size) { n }
        var next = n
        for (ci in chapters.indices.reversed()) { end[ci] = next; if (start[ci] >= 0) next = start[ci] }
        val result = ArrayList<Pair<Chapter, List<String>>>()
        for (ci in chapters.indices) {
            // Unmatched chapters are reported in catalog order, and their text stays inside the
            // previous matched chapter.
            if (start[ci] < 0) { onUnmatched(chapters[ci]); continue }
            // The title line is excluded. Body lines are unescaped, non-breaking and ideographic
            // spaces become plain spaces, and empty or promo lines are dropped.
            result.add(chapters[ci] to (start[ci] + 1 until end[ci]).map {
                val s = lines[it]
                val un = if (s.contains('&')) Parser.unescapeEntities(s, false) else s
                un.replace('\u00a0', ' ').replace('\u3000', ' ').trim()
            }.filter { it.isNotEmpty() && !isPromo(it) })
        }
        return result
    }

    /**
     * Besides isWhitespace, U+00A0 and U+3000 are also dropped.
     */
    fun compact(s: String): String = buildString {
        for (c in s) if (!c.isWhitespace() && c != '\u00a0' && c != '\u3000') append(c)
    }

    val BR_RE = Regex("<br\\s*/?>", RegexOption.IGNORE_CASE)
    val COMMENT_RE = Regex("<!--.*?-->", RegexOption.DOT_MATCHES_ALL)
    /**
     * The backreference makes the closing tag match the opening name, so a `<script>` block is not
     * cut short by `</style>`.
     */
    val SCRIPT_RE = Regex("<(script|style)\\b[^>]*>.*?</\\1\\s*>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    /**
     * The tag pattern is applied last, after scripts and comments are gone.
     */
    val TAG_RE = Regex("<[^>]*>")

    /** 按 `<br>` 拆行后去脚本、注释与标签，返回非空行。 */
    fun blockText(el: Element): String = BR_RE.split(el.html()).map {
        // Scripts go first, so markup inside them leaves no text. Entities are unescaped after
        // tags are stripped, so "&lt;b&gt;" stays as text.
        val s = TAG_RE.replace(COMMENT_RE.replace(SCRIPT_RE.replace(it, ""), ""), "")
        // Entities are unescaped only after every tag has been removed.
        Parser.unescapeEntities(s, false).replace('\u00a0', ' ').trim()
    }.filter { it.isNotEmpty() }.joinToString("\n")

    /** 此正文行是否为推广/水印行。 */
    fun isPromo(line: String): Boolean = PROMO_PATTERNS.any { it.containsMatchIn(line) }

    /** 推广/水印行及「未完待续」「本章完」这类不是正文的行。 */
    val PROMO_PATTERNS = listOf(
        Regex("xiaoxiaoshuo8", RegexOption.IGNORE_CASE),
        Regex("林晚舟"),
        Regex("本站最新网址"),
        Regex("请记住本[书站]"),
        Regex("章节错误.{0,10}举报"),
        Regex("手机版阅读网址"),
        Regex("^[（(【\\[]?(未完待续|本章完)[）)】\\]]?$"),
    )

    val AUTHOR_RE = Regex("作\\s*者\\s*[：:]\\s*(.+?)(?=\\s+\\S{1,6}\\s*[：:]|$)")
    /**
     * Only the first non-space token after the label is captured, for example "连载" from "状态：连载
     * 更新".
     */
    val STATUS_RE = Regex("状\\s*态\\s*[：:]\\s*(\\S+)")
    /**
     * The capture starts with digits and commas and keeps any trailing non-space text, so
     * "字数：123,456字" gives "123,456字".
     */
    val WORD_COUNT_RE = Regex("(?:字\\s*数|总字数)\\s*[：:]\\s*([\\d,]+[^\\s]*)")
    val PREV_LABELS = setOf("上一章", "上一页", "上一节")
    val NEXT_LABELS = setOf("下一章", "下一页", "下一节")
    /** 非目录区域：`nav/aside/footer` 属站点 chrome。 */
    val NON_CATALOG_AREAS = setOf("nav", "aside", "footer")
    /** 目录标题应来自 `dt/h*`，孤立 `a[href]` 只算条目。 */
    val CATALOG_HEADINGS = setOf("dt", "h2", "h3", "h4")
    /** 忽略页面标题装饰前缀 `《书名》`，只看剩余的目录标题。 */
    val BOOK_TITLE_PREFIX = Regex("^《[^》]*》")
    /** 主目录起点的标记；其下条目归入全量（非最新）目录。 */
    val MAIN_CATALOG_LABELS = setOf("正文", "正文卷", "正文目录", "章节目录")
    /** 卷名识别：以 `第…卷/部/册` 开头的标题。 */
    val VOLUME_PREFIX = Regex("^第.{1,8}[卷部册]")
    /** 书单页里各种条目的选择器与栏目样式，按先后认领。 */
    val LIST_STYLES = listOf(
        "div.item" to BookSection.Style.Cards,
        "ol > li" to BookSection.Style.Ranked,
        "li" to BookSection.Style.Compact,
    )

}
