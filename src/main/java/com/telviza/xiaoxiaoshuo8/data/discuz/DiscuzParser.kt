/*
 * Turns Discuz! forum HTML, JSON and plain-text responses into model objects and small derived
 * values, using stateless helpers on the companion object and patterns compiled once. Image URLs
 * are taken from img tags, unescaped, filtered for decorative paths and deduplicated by attachment
 * path. Thread ids come from query strings or rewritten paths through extractTid, which
 * parseMyThreads, parseNotices and the notice pid lookup share. locatePostPage drives a
 * caller-supplied page loader to search paginated posts, and pageCount derives page totals. The
 * only mutable shared state is a per-thread date formatter.
 */
package com.telviza.xiaoxiaoshuo8.data.discuz

import com.telviza.xiaoxiaoshuo8.model.ForumNotice
import com.telviza.xiaoxiaoshuo8.model.MyThread
import com.telviza.xiaoxiaoshuo8.ui.base.arr
import com.telviza.xiaoxiaoshuo8.ui.base.obj
import com.telviza.xiaoxiaoshuo8.ui.base.objects
import com.telviza.xiaoxiaoshuo8.ui.base.str
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.parser.Parser
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Discuz! 页面解析的共享工具：实体反转义、空白折叠、图片提取、分页计算等。
 */
internal abstract class DiscuzParser {

    internal companion object {
        /**
         * Captures the fid from a reply or new-thread post link; the [^"'] classes keep the match
         * inside one quoted attribute value.
         */
        val POST_FID_RE = Regex("""mod=post[^"']*?action=(?:reply|newthread)[^"']*?fid=(\d+)""")
        /**
         * Link labels treated as pure actions; parseNotices compares them after collapsing and
         * trimming ACTION_TAIL, so "查看 ›" matches "查看".
         */
        val NOTICE_ACTIONS = setOf(
            "屏蔽",
            "忽略",
            "删除",
            "取消",
            "查看",
            "点击查看",
            "标记已读",
            "全部标记已读",
        )
        /**
         * Trailing arrows, ellipsis, dots and spaces stripped from link text before the
         * NOTICE_ACTIONS lookup.
         */
        val ACTION_TAIL = charArrayOf('›', '»', '>', '…', '.', ' ')
        /**
         * Captures a wait in seconds that must be followed by 后 or 再, e.g. "请15秒后再试" gives 15.
         */
        val SEARCH_RETRY_SECONDS_RE = Regex("""(?:请|等待|还需|剩余)?(\d+)秒(?:钟)?(?:后|再)""")
        /**
         * Captures seconds followed by 内, 间隔, punctuation or end of text, e.g. "间隔30秒。" gives 30.
         */
        val SEARCH_INTERVAL_SECONDS_RE = Regex("""(\d+)秒(?:钟)?(?:内|间隔|[，。！；]|$)""")
        // SimpleDateFormat 非线程安全，按线程各持一份
        val TIME_FORMAT: ThreadLocal<SimpleDateFormat> = object : ThreadLocal<SimpleDateFormat>() {
            // Each thread builds its own formatter on its first get(); output is in the default
            // time zone.
            override fun initialValue(): SimpleDateFormat =
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        }
        /**
         * Matches one whole opening img tag; its attributes are then read from the tag text with
         * IMG_ATTR_RE.
         */
        val IMG_TAG_RE = Regex("""<img\b[^>]*>""", RegexOption.IGNORE_CASE)
        /**
         * Accepts double- or single-quoted values only; one of groups 2 and 3 is filled, so
         * callers take group 2 and fall back to group 3.
         */
        val IMG_ATTR_RE = Regex(
            """\b(zoomfile|file|src)\s*=\s*(?:"([^"]*)"|'([^']*)')""",
            RegexOption.IGNORE_CASE,
        )
        /**
         * Priority order for picking an image URL: zoomfile before file before src.
         */
        val IMG_URL_ATTRS = listOf("zoomfile", "file", "src")
        /**
         * Finds "&amp;" directly before a complete named or numeric entity, e.g. "&amp;quot;" or
         * "&amp;#39;", so one level of double escaping can be removed.
         */
        val DOUBLE_ESCAPED_ENTITY_RE =
            Regex("""&amp;(?=(?:[a-zA-Z][a-zA-Z0-9]{1,10}|#\d{1,7}|#[xX][0-9a-fA-F]{1,6});)""")
        /**
         * Paths of smilies, file-type icons and placeholder images, which extractMessageImages
         * skips.
         */
        val DECORATIVE_IMAGE_RE = Regex(
            """(static/image/(?:smiley|filetype)/|none\.gif|common/none|/images/common/)""",
            RegexOption.IGNORE_CASE,
        )
        /**
         * Accepts "post_123" or "pid123" and captures 123.
         */
        val PID_RE = Regex("""(?:post_|pid)(\d+)""")
        val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp")
        /**
         * Removes a trailing ".thumb.jpg"-style suffix so a thumbnail and its full image share a
         * key in dedupeImages.
         */
        val THUMB_SUFFIX_RE = Regex("""\.thumb\.[a-z0-9]+$""", RegexOption.IGNORE_CASE)
        /**
         * Example: "viewthread.php?tid=42&page=2" gives 42; the [?&] prefix keeps "ptid=" from
         * matching.
         */
        val TID_RE = Regex("""[?&]tid=(\d+)""")
        val UID_RE = Regex("""[?&]uid=(\d+)""")
        val POST_PID_RE = Regex("""[?&]pid=(\d+)""")
        val PTID_RE = Regex("""[?&]ptid=(\d+)""")
        /**
         * Rewritten paths like "thread-42-1-1.html"; the boundary after the digits stops
         * "thread-42abc" from matching.
         */
        val REWRITE_TID_RE = Regex("""(?:^|/)thread-(\d+)(?:-|\.|/|$)""", RegexOption.IGNORE_CASE)
        val PATH_TID_RE = Regex("""(?:^|/)tid-(\d+)(?:-|\.|/|$)""", RegexOption.IGNORE_CASE)
        val NUM_RE = Regex("""(\d+)""")
        val WS_RE = Regex("""\s+""")
        /**
         * Non-greedy with DOT_MATCHES_ALL, so only the first CDATA section is taken, even across
         * line breaks.
         */
        val CDATA_RE = Regex("""<!\[CDATA\[(.*?)]]>""", RegexOption.DOT_MATCHES_ALL)
        // 上传凭据：post_params 中的 uid 与 32 位 hash。
        val UPLOAD_CREDENTIAL_RE = Regex(
            """post_params\s*:\s*\{[^}]*?"uid"\s*:\s*"(\d+)"\s*,\s*"hash"\s*:\s*"([0-9a-fA-F]{32})""",
        )
        val UPLOAD_RESULT_RE = Regex("""-?\d+""")
        // 登录页解析：loginhash 与验证码的 id、update 参数。
        val LOGINHASH_RE = Regex("""loginhash=(\w+)""")
        val SECCODE_ID_RE = Regex("""seccode_(\w+)""")
        val SECCODE_UPDATE_RE = Regex("""update=(\d+)""")
        val LOGIN_SUCCESS_MARKERS = listOf(
            "succeedhandle_login",
            "login_succeed",
            "login_success",
            "location.href",
            "window.location",
            "location.replace",
        )
        /**
         * Checked case-insensitively against message text and case-sensitively against raw HTML by
         * isSuccessMessage, and case-sensitively by parseActionResult.
         */
        val SUCCESS_WORDS = listOf("成功", "欢迎", "非常感谢", "已完成", "succeed", "success")
        /**
         * Returns resolved URLs of content images in document order without duplicates; empty
         * input yields an empty list.
         */
        fun extractMessageImages(html: String): List<String> {
            if (html.isEmpty()) return emptyList()
            val urls = LinkedHashSet<String>()
            IMG_TAG_RE.findAll(html).forEach { tag ->
                val attrs = LinkedHashMap<String, String>()
                // Keys are lowercased so "SRC" and "src" merge; a later duplicate attribute
                // overwrites an earlier one.
                IMG_ATTR_RE.findAll(tag.value).forEach { match ->
                    attrs[match.groupValues[1].lowercase(Locale.ROOT)] =
                        match.groupValues[2].ifEmpty { match.groupValues[3] }
                }
                // Takes the first non-blank, non-decorative value in zoomfile, file, src order; a
                // tag with none is skipped.
                val raw = IMG_URL_ATTRS.asSequence()
                    .mapNotNull { attrs[it] }
                    .distinct()
                    .firstOrNull { it.isNotBlank() && !DECORATIVE_IMAGE_RE.containsMatchIn(it) }
                    ?: return@forEach
                // Text after '|' is dropped before entities are decoded, e.g. "a.jpg|x" becomes
                // "a.jpg".
                val url = unescape(raw.substringBefore('|')).trim()
                // The decorative check runs again because decoding entities can change the string
                // that was tested raw.
                if (
                    url.isNotEmpty() &&
                    !DECORATIVE_IMAGE_RE.containsMatchIn(url)
                ) {
                    val resolved = DiscuzSite.absolute(url)
                    // Only a non-empty result from DiscuzSite.absolute is kept.
                    if (resolved.isNotEmpty()) urls += resolved
                }
            }
            return urls.toList()
        }
        fun collapse(s: String): String {
            if (s.isEmpty()) return s
            val fastText = s.replace('\u00A0', ' ')
            return fastText.replace(WS_RE, " ").trim()
        }

        /**
         * Keeps the first image of each attachment in input order and returns the original
         * strings, not resolved ones.
         */
        fun dedupeImages(images: List<String>): ArrayList<String> {
            val seen = HashSet<String>()
            val out = ArrayList<String>()
            for (image in images) {
                // Only images DiscuzSite.absolute resolves to non-empty and whose text contains
                // "data/attachment/" get an attachment key, taken from the original string.
                val attachment = DiscuzSite.absolute(image)
                    .takeIf { it.isNotEmpty() }
                    ?.let {
                        val start = image.indexOf("data/attachment/")
                        if (start < 0) {
                            null
                        } else {
                            // Query, fragment and thumb suffix are cut, so
                            // "data/attachment/f/a.jpg.thumb.jpg?x=1" and
                            // "data/attachment/f/a.jpg" share one key.
                            val attachmentPath = image.substring(start)
                                .substringBefore('?')
                                .substringBefore('#')
                            attachmentPath.replace(THUMB_SUFFIX_RE, "")
                        }
                    }
                // Images without an attachment key are deduplicated by their exact string.
                val key = attachment ?: image
                if (seen.add(key)) out.add(image)
            }
            return out
        }

        fun unescape(s: String): String {
            if (s.isEmpty()) return s
            // Decodes entities in non-attribute mode, then converts non-breaking spaces and trims.
            val fastText = Parser.unescapeEntities(s, false)
            return fastText.replace('\u00A0', ' ').trim()
        }

        /**
         * A positive integer is read as Unix seconds and rendered "yyyy-MM-dd HH:mm"; zero,
         * negatives and non-numbers return unescaped, e.g. "0" returns "0".
         */
        fun formatUnixOrText(text: String): String {
            val trimmed = text.trim()
            val numeric = trimmed.toLongOrNull() ?: return unescape(trimmed)
            if (numeric <= 0) return unescape(trimmed)
            val fallback = unescape(trimmed)
            return runCatching {
                // Seconds are scaled to Date's milliseconds; any exception falls back to the
                // unescaped text.
                TIME_FORMAT.get()!!.format(Date(numeric * 1_000L))
            }.getOrDefault(fallback)
        }

        /**
         * True when the login form is present or either login-required phrase appears; phrase
         * matching is case-sensitive.
         */
        fun isLoginWall(document: Document): Boolean =
            document.selectFirst("form#loginform") != null ||
                document.text().contains("您需要先登录", ignoreCase = false) ||
                document.text().contains("请先登录", ignoreCase = false)

        fun isSuccessMessage(
            message: String,
            html: String,
        ): Boolean = SUCCESS_WORDS.any { word ->
            message.contains(word, ignoreCase = true) || html.contains(word, ignoreCase = false)
        }

        /**
         * 在按 pid 升序的分页中定位 [pid] 所在页：首轮跳至末页，之后按页容量估算或二分，最多尝试 12 次。
         */
        fun locatePostPage(
            pid: String,
            pageLoader: (Int) -> Pair<Int, List<String>>,
        ): Int? {
            // A non-numeric pid cannot be compared with page boundaries, so there is nothing to
            // search.
            val target = pid.toLongOrNull() ?: return null
            var low = 1
            // high stays -1 until the loader reports a page count; a smaller count later tightens
            // it.
            var high = -1
            var page = 1
            var estimatedPageSize = 0
            repeat(12) {
                val (totalPages, pids) = pageLoader(page)
                if (totalPages >= 1) high = if (high < 0) totalPages else minOf(high, totalPages)
                if (pids.any { it.toLongOrNull() == target }) return page
                // An empty page or an unparsable boundary pid ends the search as not found.
                if (pids.isEmpty()) return null
                val firstPid = pids.first().toLongOrNull() ?: return null
                val lastPid = pids.last().toLongOrNull() ?: return null
                if (target > lastPid) {
                    low = page + 1
                } else {
                    // A target inside this page's pid range but not listed means the post is
                    // absent.
                    if (target >= firstPid) return null
                    high = page - 1
                }
                // Also stops when no page count was ever reported, because high is still -1.
                if (low > high) return null
                page = when {
                    // The first round jumps to the last page and records page 1's pid span as the
                    // page size, e.g. pids 100..119 give 20.
                    it == 0 -> {
                        estimatedPageSize = (lastPid - firstPid + 1)
                            .coerceAtLeast(1L)
                            .toInt()
                        high
                    }

                    // With the target above this page, skip ahead by the pid gap over the
                    // estimate, clamped to low..high; page 3 ending at 159, target 230, size 20
                    // gives 3+3+1=7. Otherwise bisect.
                    estimatedPageSize > 0 && target > lastPid && lastPid > firstPid ->
                        (page + ((target - lastPid) / estimatedPageSize).toInt() + 1)
                            .coerceIn(low, high)

                    else -> (low + high) / 2
                }
            }
            // Twelve loads without a hit give null.
            return null
        }

        /**
         * Reads Variables.list; tid comes from id, then tid, then threadid, and rows with none are
         * dropped. Forum name is set empty and replies 0; the favorite id comes from favid, else
         * favoriteid.
         */
        fun parseFavorites(json: JSONObject): List<MyThread> {
            val variables = json.obj("Variables") ?: return emptyList()
            val rows = variables.arr("list") ?: return emptyList()
            return rows.objects().mapNotNull { row ->
                val tid =
                    row.str("id", "").ifBlank { row.str("tid", "") }.ifBlank { row.str("threadid", "") }
                if (tid.isEmpty()) {
                    return@mapNotNull null
                }
                MyThread(
                    tid = tid,
                    subject = unescape(row.str("title", "")),
                    forumName = "",
                    timeText = formatUnixOrText(row.str("dateline", "")),
                    replies = 0,
                    favoriteId = row.str("favid", "").ifBlank { row.str("favoriteid", "") },
                )
            }
        }

        /**
         * Groups rows from several list layouts by tid in first-seen order, keeping the first
         * row's fields and the highest pid found in any of that tid's row links.
         */
        fun parseMyThreads(doc: Document): ArrayList<MyThread> {
            val seen = LinkedHashMap<String, Group>()
            val rows = doc.select(
                "div#wp table tr, div#ct table tr, div.tl table tr, " +
                    "ul#threadlist li, ul.xl li, ul.xl2 li, div#ct ul li",
            )
            for (row in rows) {
                // Only the first thread link with visible text counts per row; rows without one
                // are skipped.
                val link = row.select("a[href*=viewthread], a[href*=ptid=], a[href*=tid=], a[href*=thread-]")
                    .firstOrNull { it.text().trim().isNotEmpty() } ?: continue
                val href = link.attr("href")
                val tid = extractTid(href) ?: continue
                val grp = seen.getOrPut(tid) { Group() }
                // A link without pid= contributes 0, which never raises lastPid above its initial
                // 0.
                val pid = POST_PID_RE.find(href)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
                if (pid > 0 && pid > grp.lastPid) {
                    grp.lastPid = pid
                }
                if (grp.entry == null) {
                    grp.entry = myThreadRow(row, tid, link)
                }
            }
            val out = ArrayList<MyThread>()
            for (grp in seen.values) {
                val base = grp.entry ?: continue
                // Rebuilt so lastReplyPid carries the group's highest pid; 0 means none was found.
                out.add(
                    MyThread(
                        tid = base.tid,
                        subject = base.subject,
                        forumName = base.forumName,
                        timeText = base.timeText,
                        replies = base.replies,
                        favoriteId = base.favoriteId,
                        preview = base.preview,
                        lastReplyPid = grp.lastPid,
                    ),
                )
            }
            return out
        }

        /** 有总数时按每页条数向上取整；否则末页满页时推测还有下一页。 */
        fun pageCount(
            total: Int,
            perPage: Int,
            fallbackSize: Int,
            fallbackPage: Int,
        ): Int {
            // A non-positive page size cannot divide, so the fallback page is returned as is.
            if (perPage <= 0) {
                return fallbackPage
            }
            if (total > 0) {
                // Ceiling division, e.g. total 41 with 20 per page gives 3; never below 1.
                return maxOf(1, (total + perPage - 1) / perPage)
            }
            // total 不可得：末页满页时补一页
            return if (fallbackSize >= perPage) fallbackPage + 1 else fallbackPage
        }

        /**
         * Tries tid=, then ptid=, then "thread-N", then "tid-N"; the first match wins, null when
         * none.
         */
        fun extractTid(href: String): String? =
            TID_RE.find(href)?.groupValues?.get(1)
                ?: PTID_RE.find(href)?.groupValues?.get(1)
                ?: REWRITE_TID_RE.find(href)?.groupValues?.get(1)
                ?: PATH_TID_RE.find(href)?.groupValues?.get(1)

        /** 从结果体 CDATA 提取返回文本；含成功标识返回 null，否则返回失败原因（提取不到时为空串）。 */
        fun parseActionResult(
            response: String,
            successMarkers: List<String>,
        ): String? {
            // Markers are matched as raw, case-sensitive substrings before any parsing.
            if (successMarkers.any { response.contains(it) }) {
                return null
            }
            val cdata =
                CDATA_RE.find(
                    response,
                )?.groupValues?.get(1)?.let { Jsoup.parseBodyFragment(it).text().trim() }
            if (cdata != null && SUCCESS_WORDS.any { cdata.contains(it) }) {
                return null
            }
            val body = Jsoup.parseBodyFragment(response)
            // An error, info or message element's text is preferred over the CDATA text as the
            // reason.
            val reason = body.selectFirst(".alert_error, .alert_info, #messagetext")?.text()?.trim()
            if (!reason.isNullOrEmpty()) {
                return reason
            }
            return if (cdata.isNullOrEmpty()) "" else cdata
        }

        /** 提醒列表页（home.php?mod=space&do=notice）里的提醒。 */
        fun parseNotices(doc: Document): List<ForumNotice> {
            // Each matched dl or li becomes one notice; roots left with no text are dropped.
            return doc.select("div.nts dl, ul.nts li, div#ct dl.cl").mapNotNull { root ->
                val body0 = root.selectFirst("dd.ntc_body, p.ntc_body")
                val typeEl = root.selectFirst("dt span.xg1") ?: root.selectFirst("span.xg1, em, .xg2")
                val type = collapse(typeEl?.text().orEmpty())
                // Cloned so link removal leaves the document untouched; without a body element the
                // whole root is used.
                val body = (body0 ?: root).clone()
                // 去掉忽略链接和纯操作链接。
                for (a in body.select("a")) {
                    val onNotice = a.hasClass("d") || a.hasClass("lit") ||
                        a.attr("href").let { it.contains("op=ignore") || it.contains("handlekey=notice") } ||
                        a.attr("onclick").contains("ignorenotice")
                    if (onNotice) a.remove()
                    else {
                        val action = collapse(a.text()).trimEnd(*ACTION_TAIL)
                        if (action.isNotEmpty() && action in NOTICE_ACTIONS) a.remove()
                    }
                }
                if (body0 == null) {
                    // Without a body element, elements whose text is empty, equals the type or is
                    // an action word are removed so labels do not leak into the text.
                    body.select("a, p, span, em, cite, i, div").forEach { el ->
                        val lbl = collapse(el.text())
                        if (lbl.isEmpty() || lbl == type || lbl in NOTICE_ACTIONS) el.remove()
                    }
                }
                val text = collapse(body.text())
                if (text.isEmpty()) null
                else {
                    // 最后一个指向主题且有文字的链接。
                    val threadLink = body.select("a[href]").lastOrNull {
                        extractTid(it.attr("href")) != null && it.text().isNotBlank()
                    }
                    val subject = collapse(threadLink?.text().orEmpty())
                    // Text before the subject, e.g. "A replied to Hello" with subject "Hello"
                    // gives "A replied to"; null when there is no subject, nothing precedes it or
                    // it is not at the end.
                    val lead = text.removeSuffix(subject).trim()
                        .takeIf { subject.isNotEmpty() && it.isNotEmpty() && it != text }
                    // Falls back to the first tid in any root link, including action links, since
                    // root itself was not cleaned.
                    val tid = threadLink?.attr("href")?.let { extractTid(it) }
                        ?: root.select("a[href]").firstNotNullOfOrNull { extractTid(it.attr("href")) }
                    val pid = root.select("a[href]").firstNotNullOfOrNull { a ->
                        val href = a.attr("href")
                        if (extractTid(href) == tid) POST_PID_RE.find(href)?.groupValues?.get(1)
                        else null
                    }
                    // The uid comes from an avatar or dd.m link; the name is the first non-blank
                    // link text with that uid.
                    val au = root.selectFirst("dd.avt a[href*=uid=], dd.m a[href*=uid=]")?.attr("href")
                        ?.let { UID_RE.find(it)?.groupValues?.get(1) }.orEmpty()
                    val authorName = if (au.isNotEmpty())
                        collapse((body0 ?: root).select("a[href*=uid=]")
                            .firstOrNull { UID_RE.find(it.attr("href"))?.groupValues?.get(1) == au && it.text().isNotBlank() }
                            ?.text().orEmpty()) else ""
                    // New when the root or a descendant has class new, or the body element's
                    // inline style is bold.
                    val isNew = root.hasClass("new") || root.selectFirst(".new") != null ||
                        body0?.attr("style")?.replace(" ", "")?.contains("font-weight:bold") == true
                    // The id falls back to the text's hash when neither id nor notice attribute is
                    // set.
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

        /**
         * Returns null for blank link text. Time is the last td.o, em or span.xg1 in the row;
         * replies prefer the number in td.num's link, then td.num or p.xg1 text, else 0; preview
         * comes from the next sibling's xg1 cell.
         */
        fun myThreadRow(
            row: Element,
            tid: String,
            link: Element,
        ): MyThread? {
            val subject = link.text().trim()
            if (subject.isEmpty()) {
                return null
            }
            val forumName = row.selectFirst("a[href*=mod=forumdisplay]")?.text()?.trim().orEmpty()
            val timeText =
                row.select("td.o, em, span.xg1").lastOrNull()?.text()?.trim().orEmpty()
            val replies =
                row.selectFirst("td.num a")?.text()?.let { NUM_RE.find(it)?.groupValues?.get(1) }?.toIntOrNull()
                    ?: row.selectFirst("td.num, p.xg1")?.text()?.let { NUM_RE.find(it)?.groupValues?.get(1) }
                        ?.toIntOrNull() ?: 0
            val preview = row.nextElementSibling()?.selectFirst("td.xg1, td[class*=xg1]")?.text()?.trim().orEmpty()
            return MyThread(
                tid = tid,
                subject = subject,
                forumName = forumName,
                timeText = timeText,
                replies = replies,
                preview = preview,
            )
        }
    }

    /**
     * Per-tid accumulator for parseMyThreads: the first row's entry and the highest pid seen.
     */
    private class Group {
        var entry: MyThread? = null
        var lastPid: Long = 0L
    }
}
