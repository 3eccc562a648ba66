/*
 * Wraps the forum's mobile JSON API and its desktop HTML pages in blocking calls that return the
 * app's model objects. Most methods send a request through the shared OkHttpEngine using one of
 * the three option presets, check the status with requireSuccess, and then read either the JSON
 * "Variables" object or a Jsoup document. Login walls become AppError.NeedLogin, and forum notices
 * become AppError.Site. Write calls (submit, sendPm, addComment, uploads, favorites) need a
 * formhash that an earlier read returned, such as account(), thread() or a form page, so that read
 * has to run first. The class keeps no mutable state of its own, and the parsing rules live in the
 * DiscuzParser family of objects.
 */
package com.telviza.xiaoxiaoshuo8.data.discuz

import com.telviza.xiaoxiaoshuo8.core.AppError
import com.telviza.xiaoxiaoshuo8.core.AppException
import com.telviza.xiaoxiaoshuo8.model.Forum
import com.telviza.xiaoxiaoshuo8.model.ForumAccount
import com.telviza.xiaoxiaoshuo8.model.ForumAnnouncement
import com.telviza.xiaoxiaoshuo8.model.ForumAnnouncementDetail
import com.telviza.xiaoxiaoshuo8.model.ForumAttachment
import com.telviza.xiaoxiaoshuo8.model.ForumComment
import com.telviza.xiaoxiaoshuo8.model.ForumNotice
import com.telviza.xiaoxiaoshuo8.model.ForumPost
import com.telviza.xiaoxiaoshuo8.model.ForumPost.AttachmentState
import com.telviza.xiaoxiaoshuo8.model.ForumSearchResult
import com.telviza.xiaoxiaoshuo8.model.ForumSection
import com.telviza.xiaoxiaoshuo8.model.ForumThread
import com.telviza.xiaoxiaoshuo8.model.ForumUserProfile
import com.telviza.xiaoxiaoshuo8.model.LoginChallenge
import com.telviza.xiaoxiaoshuo8.model.LoginSecurityQuestion
import com.telviza.xiaoxiaoshuo8.model.MyThread
import com.telviza.xiaoxiaoshuo8.model.PmConversation
import com.telviza.xiaoxiaoshuo8.model.PmDetailPage
import com.telviza.xiaoxiaoshuo8.model.PmMessage
import com.telviza.xiaoxiaoshuo8.model.ThreadListPage
import com.telviza.xiaoxiaoshuo8.model.ThreadPage
import com.telviza.xiaoxiaoshuo8.net.MultipartPart
import com.telviza.xiaoxiaoshuo8.net.OkHttpEngine
import com.telviza.xiaoxiaoshuo8.net.ReqOptions
import com.telviza.xiaoxiaoshuo8.ui.base.arr
import com.telviza.xiaoxiaoshuo8.ui.base.bool
import com.telviza.xiaoxiaoshuo8.ui.base.discuzMessage
import com.telviza.xiaoxiaoshuo8.ui.base.failParse
import com.telviza.xiaoxiaoshuo8.ui.base.field
import com.telviza.xiaoxiaoshuo8.ui.base.int
import com.telviza.xiaoxiaoshuo8.ui.base.isImageContentType
import com.telviza.xiaoxiaoshuo8.ui.base.obj
import com.telviza.xiaoxiaoshuo8.ui.base.objects
import com.telviza.xiaoxiaoshuo8.ui.base.query
import com.telviza.xiaoxiaoshuo8.ui.base.requireSuccess
import com.telviza.xiaoxiaoshuo8.ui.base.str
import com.telviza.xiaoxiaoshuo8.ui.base.strings
import com.telviza.xiaoxiaoshuo8.ui.base.unavailable
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONException
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.parser.Parser
import org.jsoup.select.Elements
import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Every method shares this one engine. The presets below are never changed in place: callers copy
 * them with per-call overrides such as forceFresh, referer or diagnostic.
 */
class DiscuzApi(@JvmField val http: OkHttpEngine) {

    /**
     * Caps mobile API responses at 512 KiB. Most JSON calls start from this preset, and callers
     * copy it with forceFresh when a cached answer would be wrong.
     */
    @JvmField
    val jsonOpts = ReqOptions(maxBytes = 512 * 1024)
    /**
     * Always skips the cache, so account() reflects a login or logout that just happened rather
     * than an older cached forumindex reply.
     */
    @JvmField
    val accountOpts = jsonOpts.copy(forceFresh = true)
    /**
     * Caps desktop HTML pages at 1 MiB, twice the JSON limit. The page-scraping methods start from
     * this preset.
     */
    @JvmField
    val pcOpts = ReqOptions(maxBytes = 1024 * 1024)

    /**
     * Builds the section list in two passes. The first pass indexes every forum in forumlist by
     * fid. The second walks catlist and resolves each category's forum-id strings against that
     * index. Ids with no matching forum are skipped, and a category that resolves to no forums is
     * dropped entirely. A missing Variables object fails the parse, while missing arrays simply
     * give an empty list.
     */
    fun forumIndex(): List<ForumSection> {
        val response = http.get(DiscuzSite.api("forumindex", emptyMap()), jsonOpts)
        response.requireSuccess()
        val variables = response.json().obj("Variables") ?: failParse()
        val forums = mutableMapOf<String, Forum>()
        variables.arr("forumlist")?.objects()?.forEach { item ->
            val fid = item.str("fid", "")
            // Entries without a fid cannot be referenced from a category, so they are skipped. If
            // two entries share a fid, the later one replaces the earlier one in the map.
            if (fid.isNotEmpty()) {
                forums[fid] = Forum(
                    fid = fid,
                    name = DiscuzParser.unescape(item.str("name", "")),
                    description = DiscuzParser.unescape(item.str("forum_title", "")),
                    threadCount = item.int("threads"),
                )
            }
        }
        // The section id is read from the category object's own "fid" key, the same key the forums
        // use.
        return (variables.arr("catlist")?.objects())?.mapNotNull { item ->
            val sectionForums = item.arr("forums")?.strings()
                ?.mapNotNull { forums[it] }.orEmpty()
            if (sectionForums.isEmpty()) null else ForumSection(
                id = item.str("fid", ""),
                name = DiscuzParser.unescape(item.str("name", "")),
                forums = sectionForums,
            )
        } ?: emptyList()
    }

    /**
     * Asks for 20 threads per page through tpp. The same 20 is passed to pageCount below, so the
     * two values must change together. A blank filter or orderBy is left out of the query rather
     * than sent empty.
     */
    fun threadList(page: Int, fid: String, filter: String?, orderBy: String?): ThreadListPage {
        val params = mutableMapOf("fid" to fid, "page" to "$page", "tpp" to "20")
        if (!filter.isNullOrBlank()) params["filter"] = filter
        if (!orderBy.isNullOrBlank()) params["orderby"] = orderBy
        val response = http.get(DiscuzSite.api("forumdisplay", params), jsonOpts)
        response.requireSuccess()
        val json = response.json()
        val variables = json.obj("Variables") ?: failParse()
        val forum = variables.obj("forum")
        // When the forum object is absent, the total is 0. pageCount then only gets the page
        // number and the number of threads on this page to work with.
        val total = forum?.int("threadcount") ?: 0
        val threads = variables.arr("forum_threadlist")?.objects()?.mapNotNull { item ->
            val tid = item.str("tid", "")
            if (tid.isEmpty()) return@mapNotNull null
            // The summary is unescaped, parsed as an HTML body fragment and flattened to text, so
            // any markup in the message preview is dropped.
            val message = Jsoup.parseBodyFragment(DiscuzParser.unescape(item.str("message", ""))).text()
            val replyArray = item.arr("reply")
            // Recent replies are first read as objects, taking "message" or falling back to
            // "comment", and blank results are dropped. If that pass leaves nothing, the same
            // array is read again as plain strings.
            val recent = replyArray?.let { array ->
                array.objects().map { r ->
                    DiscuzParser.unescape(r.str("message", "").ifBlank { r.str("comment", "") })
                }.filterNot { it.isBlank() }
                    .ifEmpty { array.strings().map { DiscuzParser.unescape(it) } }
            } ?: emptyList()
            ForumThread(
                tid = tid,
                subject = DiscuzParser.unescape(item.str("subject", "")),
                author = DiscuzParser.unescape(item.str("author", "")),
                authorId = item.str("authorid", ""),
                replies = item.int("replies"),
                views = item.int("views"),
                isSticky = item.int("displayorder") > 0,
                hasAttachment = item.int("attachment") > 0,
                summary = message,
                recentReplies = recent,
            )
        } ?: emptyList()
        return ThreadListPage(
            forumId = fid,
            forumName = DiscuzParser.unescape(forum?.str("name", "").orEmpty()),
            threads = threads,
            page = page,
            totalPages = DiscuzParser.pageCount(total, 20, threads.size, page),
        )
    }

    /**
     * Asks for 10 posts per page through ppp. The same 10 is passed to pageCount below. ordertype
     * is sent only when it is non-zero, and authorid only when it is non-blank.
     */
    fun thread(tid: String, page: Int, loggedIn: Boolean, orderType: Int, authorId: String?): ThreadPage {
        val params = mutableMapOf("tid" to tid, "page" to "$page", "ppp" to "10")
        if (orderType != 0) params["ordertype"] = "$orderType"
        if (!authorId.isNullOrBlank()) params["authorid"] = authorId
        val url = DiscuzSite.api("viewthread", params)

        // A local function, so that the same URL and parsing can run twice with different cache
        // options. It captures tid, page, loggedIn and authorId from the enclosing call.
        fun load(opts: ReqOptions): ThreadPage {
            val response = http.get(url, opts)
            response.requireSuccess()
            val json = response.json()
            // The login check runs before the generic message check, so login-related codes
            // surface as NeedLogin instead of as a Site error carrying the raw code.
            loginGuard(json)
            // Any other message present in the reply aborts the load. Its text is shown, or its
            // code when the text is blank.
            json.discuzMessage()?.let { m ->
                throw AppException(AppError.Site(m.text.ifBlank { m.code }))
            }
            val variables = json.obj("Variables") ?: failParse()
            val thread = variables.obj("thread")
            // The replies count leaves out the opening post, so one is added. For example, 25
            // replies gives 26 posts in total.
            val total = (thread?.int("replies") ?: 0) + 1
            val posts = variables.arr("postlist")?.objects()?.map { p ->
                val authorId = p.str("authorid", "")
                // Before the edit metadata is split off, every match of DOUBLE_ESCAPED_ENTITY_RE
                // is replaced with a single ampersand. An empty message skips the replace.
                val raw = PostEditMetadata.extract(
                    p.str("message", "").let {
                        if (it.isEmpty()) it else DiscuzParser.DOUBLE_ESCAPED_ENTITY_RE.replace(it, "&")
                    },
                )
                val attachCount = p.int("attachment")
                // Attachments may arrive as an array or as an object keyed by id. When the array
                // is missing or empty, the object's values that are JSON objects are used instead,
                // in key order.
                val rawAttachments = (p.arr("attachments")?.objects() ?: emptyList<JSONObject>()).ifEmpty {
                    p.obj("attachments")?.let { a ->
                        a.keys().asSequence().mapNotNull { k -> a.get(k) as? JSONObject }.toList()
                    } ?: emptyList()
                }
                // An attachment needs an aid, or failing that an aidencode. Entries with neither
                // are dropped.
                val attachmentList = rawAttachments.mapNotNull { a ->
                    val aid = a.str("aid", "").ifBlank { a.str("aidencode", "") }.ifBlank { return@mapNotNull null }
                    val name = DiscuzParser.unescape(a.str("filename", ""))
                    // When "ext" is blank, the extension is taken from the text after the last dot
                    // in the filename, or is empty when there is no dot. For example, "scan.JPG"
                    // gives "JPG", which is lower-cased for the image check below.
                    val ext = a.str("ext", "").ifBlank { name.substringAfterLast('.', "") }
                    val isImage = a.bool("isimage") ||
                        ext.lowercase(Locale.ROOT) in DiscuzParser.IMAGE_EXTENSIONS
                    // The size comes from filesize, then attachsize. A missing or non-numeric
                    // value becomes 0.
                    val asize = a.str("filesize", "").ifBlank { a.str("attachsize", "") }.toLongOrNull() ?: 0L
                    // The download link prefers aidencode over aid whenever aidencode is present.
                    val urlSource = a.str("aidencode", "").ifBlank { aid }
                    var finalUrl = "${DiscuzSite.ORIGIN}/forum.php?mod=attachment&aid=$urlSource"
                    // Images that carry both a base url and a relative attachment path get a
                    // direct file URL instead, joined with exactly one slash. For example, "up/"
                    // plus "/a/b.jpg" becomes "up/a/b.jpg" before absolutising. If absolute()
                    // returns an empty string, the download link is kept.
                    if (isImage) {
                        val origUrl = a.str("url", "")
                        val attachRel = a.str("attachment", "")
                        if (origUrl.isNotBlank() && attachRel.isNotBlank()) {
                            DiscuzSite.absolute("${origUrl.trimEnd('/')}/${attachRel.trimStart('/')}")
                                .takeIf { it.isNotEmpty() }?.let { finalUrl = it }
                        }
                    }
                    ForumAttachment(aid, name, ext, isImage, asize, finalUrl)
                }.let { atls ->
                    // Order attachments as listed in the post's imagelist/attachlist.
                    var sorted = atls
                    // With zero or one attachment there is nothing to order, so the list is kept
                    // as is.
                    if (atls.size > 1) {
                        val imgOrder = p.arr("imagelist")?.strings().orEmpty()
                        val fileOrder = p.arr("attachlist")?.strings().orEmpty()
                        val combined = imgOrder + fileOrder
                        // The sort keys are, in order: the position in imagelist followed by
                        // attachlist, with unlisted entries last; images before files; and then
                        // the numeric aid, with non-numeric ids last. For example, lists ["7","3"]
                        // and aids 3, 7, 9 sort to 7, 3, 9.
                        sorted = atls.sortedWith(
                            compareBy<ForumAttachment>(
                                { a -> combined.indexOfFirst { it == a.aid }.let { if (it == -1) Int.MAX_VALUE else it } },
                                { a -> !a.isImage },
                                { a -> a.aid.toLongOrNull() ?: Long.MAX_VALUE },
                            ),
                        )
                    }
                    sorted
                }
                val content = raw.html
                // Gathers the inline message images first and then the URLs of image attachments,
                // and drops duplicates between the two sources.
                val imageUrls = DiscuzParser.dedupeImages(
                    DiscuzParser.extractMessageImages(content) + attachmentList.filter { it.isImage }.map { it.url },
                )
                // Comments are held in Variables.comments under each post's pid. A post with no
                // entry gets an empty list.
                val comments = variables.obj("comments")
                    ?.arr(p.str("pid", ""))?.objects()?.map { item ->
                        val cid = item.str("authorid", "")
                        val commentText = item.str("comment", "").ifBlank { item.str("message", "") }
                        val ctime = item.str("dateline", "")
                        // The id falls back from "id" to "cid". If both are missing, it is built
                        // from pid, author id, dateline and the hash of the text, for example
                        // "12:5:<dateline>:<hash>", so rows without a server id stay distinct.
                        val itemId = item.str("id", "").ifBlank { item.str("cid", "") }
                            .ifBlank { "${p.str("pid", "")}:$cid:$ctime:${commentText.hashCode()}" }
                        // A non-blank avatar from the comment is made absolute and then upsized.
                        // If it ends up empty, the big avatar for the author id is built instead.
                        val avatarUrl = item.str("avatar", "").takeIf(String::isNotBlank)?.let(DiscuzSite::absolute)
                        ForumComment(
                            id = itemId,
                            author = DiscuzParser.unescape(item.str("author", "").ifBlank { item.str("username", "") }),
                            authorId = cid,
                            avatar = avatarUrl?.takeIf(String::isNotEmpty)?.let(DiscuzSite::upgradeAvatarSize)
                                ?: DiscuzSite.avatar(cid, "big"),
                            timeText = DiscuzParser.formatUnixOrText(ctime),
                            message = commentText,
                        )
                    } ?: emptyList()
                // The author name falls back to "username" when "author" is blank. timeEpoch is
                // the trimmed dbdateline, or 0 when it is missing. The floor uses "number" and
                // falls back to "position".
                ForumPost(
                    pid = p.str("pid", ""),
                    author = DiscuzParser.unescape(p.str("author", ""))
                        .ifBlank { DiscuzParser.unescape(p.str("username", "")) },
                    authorId = authorId,
                    avatar = DiscuzSite.avatar(authorId, "medium"),
                    timeText = DiscuzParser.formatUnixOrText(p.str("dateline", "")),
                    timeEpoch = p.str("dbdateline", "").trim().toLongOrNull() ?: 0L,
                    floor = p.str("number", "").ifBlank { p.str("position", "") },
                    messageHtml = content,
                    images = imageUrls,
                    attachmentState = if (attachCount > 0 && attachmentList.isEmpty())
                        AttachmentState.NoPermission.takeIf { loggedIn } ?: AttachmentState.NeedLogin
                    else AttachmentState.None,
                    attachments = attachmentList,
                    comments = comments,
                    subject = DiscuzParser.unescape(p.str("subject", "")),
                    edited = raw.edited,
                )
            } ?: emptyList()
            return ThreadPage(
                tid = tid,
                subject = DiscuzParser.unescape(thread?.str("subject", "").orEmpty()),
                forumName = DiscuzParser.unescape(variables.obj("forum")?.str("name", "").orEmpty()),
                forumId = thread?.str("fid", "") ?: variables.str("fid", ""),
                posts = posts,
                page = page,
                totalPages = if (!authorId.isNullOrBlank()) DiscuzParser.pageCount(0, 10, posts.size, page)
                else DiscuzParser.pageCount(total, 10, posts.size, page),
                canReply = loggedIn,
                formhash = variables.str("formhash", ""),
            )
        }

        // The first attempt may be served from cache. Only a JSON syntax error or an
        // AppError.Parse triggers a single second attempt that bypasses the cache. Any other
        // error, or a failure of the retry, propagates to the caller.
        return try {
            load(jsonOpts)
        } catch (e: Exception) {
            val retryable = e is JSONException || (e is AppException && e.error == AppError.Parse)
            if (!retryable) throw e
            load(jsonOpts.copy(forceFresh = true))
        }
    }

    /** Fetch an announcement, using the PC page and its announcement block when possible. */
    fun announcement(url: String, refresh: Boolean): ForumAnnouncementDetail {
        // An unparseable URL gives null here, which leads to failParse below.
        val uri = ForumUrls.parse(url)
        val pageUrl = when {
            uri == null -> null
            !ForumUrls.isAnnouncement(uri) -> url
            else -> {
                // For announcement links, the query is rebuilt without any parameter whose decoded
                // name is "mobile", mobile=no is appended, and the fragment is dropped. For
                // example, "?id=3&mobile=2#top" becomes "?id=3&mobile=no". Other URLs are fetched
                // exactly as given.
                val query = uri.rawQuery.orEmpty().split('&').filter { part ->
                    runCatching { URLDecoder.decode(part.substringBefore('='), "UTF-8") }.getOrNull() != "mobile"
                }
                "${url.substringBefore('#').substringBefore('?')}?${(query + "mobile=no").joinToString("&")}"
            }
        } ?: failParse()
        val response = http.get(pageUrl, pcOpts.copy(forceFresh = refresh))
        response.requireSuccess()
        // Only HTML or XHTML content types are accepted. A response with no content type at all is
        // still parsed.
        val contentType = response.contentType.substringBefore(';').trim().lowercase(Locale.ROOT)
        if (contentType.isNotEmpty() && contentType !in setOf("text/html", "application/xhtml+xml")) {
            failParse()
        }
        val document = response.document()
        // Turning off pretty printing keeps the extracted body HTML close to how the page wrote
        // it.
        document.outputSettings().prettyPrint(false)
        val sourceUri = ForumUrls.parse(url) ?: failParse()
        // Uses the document's own location when it has one, otherwise the requested URL.
        val finalUrl = document.location().ifBlank { url }
        if (ForumUrls.isAnnouncement(sourceUri)) {
            // The id must be all digits before it is used to build the element id "announce<id>".
            // Without an id, the page must contain exactly one div.um announcement block,
            // otherwise nothing matches.
            val id = ForumUrls.parameter(sourceUri, "id")
            val item = if (id != null) {
                if (!Regex("[0-9]+").matches(id)) failParse()
                document.getElementById("announce$id")
            } else {
                document.select("div.um[id^=announce]").singleOrNull()
            }
            // When the block is missing, the page's notice text is raised as a Site error if there
            // is one. Otherwise the call fails as a parse error.
            if (item == null) {
                val notice = document.selectFirst("#messagetext p")?.text().orEmpty()
                if (notice.isNotBlank()) throw AppException(AppError.Site(notice))
                failParse()
            }
            // The heading is the h3 inside the element whose id is the block id plus "_c". The
            // date is taken from its em with the parentheses stripped, and the title is the h3
            // text with the em removed.
            val heading = document.getElementById(item.id() + "_c")?.selectFirst("h3") ?: failParse()
            val date = heading.selectFirst("em")?.text()?.removeSurrounding("(", ")").orEmpty()
            val title = heading.clone().apply { select("em").remove() }.text()
            val body = item.clone()
            // The leading p.mbn line carries the author link. Its text is kept as the author, and
            // the line is removed from the cloned body so it does not appear twice.
            val meta = body.children().firstOrNull { it.normalName() == "p" && it.hasClass("mbn") }
            val author = meta?.selectFirst("a")?.text().orEmpty()
            meta?.remove()
            return DiscuzAnnouncementParser.detail(finalUrl, title, author, date, body, document.baseUri())
        }
        // Non-announcement pages fall back to article, then main or role=main, then body. The
        // clone has nav, header, footer, aside and form removed. Its first h1 becomes the title
        // and is then removed, with the document title used when no h1 exists.
        val article = document.selectFirst("article")
            ?: document.selectFirst("main, [role=main]")
            ?: document.body()
        val content = article.clone()
        content.select("nav, header, footer, aside, form").remove()
        val heading = content.selectFirst("h1")
        val title = heading?.text() ?: document.title()
        heading?.remove()
        val author = document.selectFirst("meta[name=author]")?.attr("content").orEmpty()
        val time = content.selectFirst("time")?.text().orEmpty()
        return DiscuzAnnouncementParser.detail(finalUrl, title, author, time, content, document.baseUri())
    }

    /** List the announcements linked from the PC forum index. */
    fun announcements(refresh: Boolean): List<ForumAnnouncement> {
        // Reads the list from the desktop forum index, honouring refresh for the cache.
        val response = http.get("${DiscuzSite.ORIGIN}/forum.php?mobile=no", pcOpts.copy(forceFresh = refresh))
        response.requireSuccess()
        val document = response.document()
        return document.select("#an li").mapNotNull { item ->
            val link = item.selectFirst("a[href]") ?: return@mapNotNull null
            val title = link.text().trim()
            val href = link.attr("href").trim()
            // Skips items whose title or href is blank, and fragment-only links that point inside
            // the page.
            if (title.isBlank() || href.isBlank() || href.startsWith("#")) return@mapNotNull null
            // Resolves the href against the document base, or the site root when the base is
            // blank. Bad URIs, non-http(s) schemes and links without a host are all dropped, and
            // duplicates by resolved URL keep their first occurrence.
            val uri = runCatching {
                URI(document.baseUri().ifBlank { "${DiscuzSite.ORIGIN}/" }).resolve(href)
            }.getOrNull() ?: return@mapNotNull null
            val scheme = uri.scheme?.lowercase(Locale.ROOT)
            if (scheme !in setOf("http", "https") || uri.host.isNullOrBlank()) return@mapNotNull null
            val date = item.selectFirst("em")?.text()?.trim()?.removeSurrounding("(", ")").orEmpty()
            ForumAnnouncement(title, uri.toString(), date)
        }.distinctBy { it.url }
    }

    fun loginChallenge(): LoginChallenge {
        // Always loads a fresh login page, because it carries one-time values such as formhash and
        // loginhash.
        val response = http.get(
            "${DiscuzSite.ORIGIN}/member.php?mod=logging&action=login&mobile=2",
            jsonOpts.copy(forceFresh = true),
        )
        response.requireSuccess()
        val doc = response.document()
        val form = doc.selectFirst("form#loginform") ?: failParse()
        // Tries the absolute action first, then the raw action made absolute, and keeps the first
        // non-empty result. When both are empty, the fixed mobile submit URL is used.
        val candidates = arrayOf(form.attr("abs:action"), form.attr("action"))
        val formAction = candidates.asSequence().map { DiscuzSite.absolute(it) }.firstOrNull { it.isNotEmpty() }
            ?: "${DiscuzSite.ORIGIN}/member.php?mod=logging&action=login&loginsubmit=yes&mobile=2"
        // Each option with both a value and a label becomes a question choice. No select element
        // gives an empty list.
        val questions = form.selectFirst("select[name=questionid]")?.select("option")?.mapNotNull { option ->
            val id = option.attr("value").trim()
            val label = option.text().trim()
            if (id.isEmpty() || label.isEmpty()) null else LoginSecurityQuestion(id, label)
        }
        val formhash = doc.selectFirst("input[name=formhash]")?.attr("value").orEmpty()
        // loginhash is read from the chosen action URL. The seccode id comes from the id of a span
        // that starts with seccode_. When that id exists, the image URL is fetched straight away,
        // which costs one extra request and may still be null.
        val loginhash = DiscuzParser.LOGINHASH_RE.find(formAction)?.groupValues?.get(1)
        val seccodeId = doc.selectFirst("span[id^=seccode_]")?.id()
            ?.let { DiscuzParser.SECCODE_ID_RE.find(it)?.groupValues?.get(1) }
        val challenge = LoginChallenge(formAction, formhash, loginhash, seccodeId, null, securityQuestions = questions ?: emptyList())
        return if (seccodeId == null) challenge else challenge.copy(seccodeImageUrl = seccodeImageUrl(seccodeId))
    }

    /**
     * Works in two steps. The update endpoint is called with the login referer and a cache-busting
     * number (milliseconds modulo 1,000,000). The update token is pulled from its text, and the
     * image URL is then built from that token and the idhash. Returns null when no token is found.
     */
    fun seccodeImageUrl(idhash: String): String? {
        val url = "${DiscuzSite.ORIGIN}/misc.php?mod=seccode&action=update&mobile=2&idhash=$idhash&" +
            "${System.currentTimeMillis() % 1_000_000}&modid=member::logging"
        val response = http.get(
            url,
            ReqOptions(referer = "${DiscuzSite.ORIGIN}/member.php?mod=logging&action=login&mobile=2"),
        )
        response.requireSuccess()
        val text = response.text()
        val update = DiscuzParser.SECCODE_UPDATE_RE.find(text)?.groupValues?.get(1) ?: return null
        return "${DiscuzSite.ORIGIN}/misc.php?mod=seccode&mobile=2&update=$update&idhash=$idhash"
    }

    fun seccodeImageBytes(url: String): ByteArray {
        val response = http.get(
            url,
            ReqOptions(referer = "${DiscuzSite.ORIGIN}/member.php?mod=logging&action=login&mobile=2"),
        )
        response.requireSuccess()
        // Anything that is not an image content type counts as a parse failure, so an HTML error
        // page is never returned as image bytes.
        if (!response.contentType.isImageContentType()) {
            throw AppException(AppError.Parse)
        }
        return response.body
    }

    fun login(
        username: String,
        password: String,
        challenge: LoginChallenge,
        seccodeVerify: String?,
        questionId: String,
        answer: String,
    ): ForumAccount {
        // A blank question id means no question, "0". The answer is then dropped even if one was
        // given.
        val selectedQuestionId = questionId.takeIf(String::isNotBlank) ?: "0"
        val selectedAnswer = if (selectedQuestionId == "0") "" else answer
        // A linked map keeps the form fields in insertion order for the POST body.
        val fields = linkedMapOf<String, String>()
        challenge.formhash.takeIf(String::isNotBlank)?.let { fields["formhash"] = it }
        fields["referer"] = "${DiscuzSite.ORIGIN}/forum.php"
        fields["fastloginfield"] = "username"
        // 2592000 seconds is 30 days (30 × 86400), sent as the remember-me cookie lifetime.
        fields["cookietime"] = "2592000"
        fields["username"] = username
        fields["password"] = password
        fields["questionid"] = selectedQuestionId
        selectedAnswer.takeIf(String::isNotBlank)?.let { fields["answer"] = it }
        // Captcha fields are sent only when the challenge has a seccode hash. A null verification
        // code is sent as an empty string.
        challenge.seccodeHash?.let { hash ->
            fields["seccodehash"] = hash
            fields["seccodemodid"] = "member::logging"
            fields["seccodeverify"] = seccodeVerify.orEmpty()
        }
        // Tries the form's action first and then the fixed submit URL. The fixed URL is left out
        // when it is the same as the action, and a blank action is skipped, so the loop makes one
        // or two attempts.
        val submitUrls = listOfNotNull(
            challenge.formAction.takeIf(String::isNotBlank),
            "${DiscuzSite.ORIGIN}/member.php?mod=logging&action=login&loginsubmit=yes&mobile=2"
                .takeIf { it != challenge.formAction },
        )
        var lastFailure: String? = null
        for (url in submitUrls) {
            val response = http.postForm(
                url,
                fields,
                ReqOptions(referer = "${DiscuzSite.ORIGIN}/member.php?mod=logging&action=login&mobile=2"),
            )
            // Any 3xx reply counts as accepted, and the account is read back. If that read fails,
            // the result is Guest.
            if (response.code in 300..399) return accountOrGuest()
            val text = response.text()
            // Success checks run in order: known success markers in the raw text; a JSON message,
            // accepted by isSuccessMessage or else reduced to its text or code; a CDATA payload
            // containing fixed success phrases; and finally the first alert or tip element, or the
            // CDATA text, checked against SUCCESS_WORDS. Null means success, and an empty string
            // means nothing was recognised.
            val loginFailure: String? = if (DiscuzParser.LOGIN_SUCCESS_MARKERS.any { text.contains(it, ignoreCase = true) }) {
                null
            } else {
                val message = runCatching { JSONObject(text) }.getOrNull()?.discuzMessage()
                if (message != null) {
                    when {
                        DiscuzParser.isSuccessMessage(message.code, message.text) -> null
                        message.text.isNotBlank() -> message.text
                        else -> message.code
                    }
                } else {
                    val cdata = DiscuzParser.CDATA_RE.find(text)?.groupValues?.get(1)
                        ?.let { Jsoup.parseBodyFragment(it).text().trim() }
                    if (cdata != null && (cdata.contains("欢迎") || cdata.contains("成功"))) {
                        null
                    } else {
                        val notice = Jsoup.parseBodyFragment(text)
                            .selectFirst(".alert_error, .alert_info, #messagetext, .tip_c, .tip")
                            ?.text()?.trim()?.takeIf(String::isNotEmpty)
                            ?: cdata?.takeIf(String::isNotEmpty)
                            ?: ""
                        if (notice.isNotEmpty() && DiscuzParser.SUCCESS_WORDS.any { notice.contains(it) }) null else notice
                    }
                }
            }
            // Null is success. Non-empty text is a real failure, which stops the loop. Empty text
            // is ambiguous, so the account is checked: a logged-in result is returned, otherwise
            // the next URL is tried.
            if (loginFailure == null) return accountOrGuest()
            if (loginFailure.isNotEmpty()) {
                lastFailure = loginFailure
                break
            }
            val account = accountOrGuest()
            if (account.isLoggedIn) return account
        }
        // A recorded failure text becomes a Site error. If every attempt stayed ambiguous, the
        // caller gets Guest rather than an exception.
        if (lastFailure != null) throw AppException(AppError.Site(lastFailure))
        return ForumAccount.Guest
    }

    fun account(): ForumAccount {
        // Reads the same forumindex endpoint as forumIndex(), but without the cache. The member
        // fields in Variables describe the current session.
        val response = http.get(DiscuzSite.api("forumindex", emptyMap()), accountOpts)
        response.requireSuccess()
        val data = response.json().obj("Variables") ?: failParse()
        // A guest reads as uid "0" because of the default. The avatar is upsized and replaced by
        // the computed big avatar for this uid when blank.
        val uid = data.str("member_uid", "0")
        return ForumAccount(
            uid = uid,
            username = data.str("member_username", ""),
            avatar = data.str("member_avatar", "").let(DiscuzSite::upgradeAvatarSize)
                .ifBlank { DiscuzSite.avatar(uid, "big") },
            credits = data.str("member_credits", "0"),
            formhash = data.str("formhash", ""),
        )
    }

    /**
     * Cancellation is rethrown so that coroutine cancellation still propagates. Every other
     * throwable, including network and parse errors, is reported as Guest.
     */
    private fun accountOrGuest(): ForumAccount = try {
        account()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        ForumAccount.Guest
    }

    fun myThreads(page: Int, uid: String): List<MyThread> {
        val url = "${DiscuzSite.ORIGIN}/home.php?mod=space&uid=$uid&do=thread&view=me&type=thread&from=space&page=$page"
        // Cached pages are allowed here. A login wall in the HTML is reported as NeedLogin instead
        // of being parsed as an empty list.
        val response = http.get(url, pcOpts.copy(forceFresh = false))
        response.requireSuccess()
        val doc = response.document()
        if (DiscuzParser.isLoginWall(doc)) throw AppException(AppError.NeedLogin)
        return DiscuzParser.parseMyThreads(doc)
    }

    /** Fetch the current account's reply list from the web space page. */
    fun myReplies(page: Int, uid: String): List<MyThread> {
        val url = "${DiscuzSite.ORIGIN}/home.php?mod=space&uid=$uid&do=thread&view=me&type=reply&from=space&page=$page"
        val response = http.get(url, pcOpts.copy(forceFresh = false))
        response.requireSuccess()
        val doc = response.document()
        if (DiscuzParser.isLoginWall(doc)) throw AppException(AppError.NeedLogin)
        // Replies come back newest reply first.
        return DiscuzParser.parseMyThreads(doc).sortedByDescending { it.lastReplyPid }
    }

    /** Fetch notifications from the web notice page. */
    fun notices(page: Int, refresh: Boolean): List<ForumNotice> {
        // Unlike the thread lists above, notices take the caller's refresh flag.
        val url = "${DiscuzSite.ORIGIN}/home.php?mod=space&do=notice&page=$page"
        // refresh decides whether the cache is bypassed.
        val response = http.get(url, pcOpts.copy(forceFresh = refresh))
        response.requireSuccess()
        val doc = response.document()
        if (DiscuzParser.isLoginWall(doc)) throw AppException(AppError.NeedLogin)
        return DiscuzParser.parseNotices(doc)
    }

    /** Fetch the private message list. */
    fun pmList(page: Int, refresh: Boolean): List<PmConversation> {
        // Requests only private conversations, through filter=privatepm. A missing Variables
        // object gives an empty list rather than a parse error, unlike pmDetail.
        val response = http.get(
            DiscuzSite.api("mypm", mapOf("page" to "$page", "filter" to "privatepm")),
            jsonOpts.copy(forceFresh = refresh),
        )
        response.requireSuccess()
        val json = response.json()
        loginGuard(json)
        val variables = json.obj("Variables") ?: return emptyList()
        return variables.arr("list")?.objects()?.mapNotNull { item ->
            val touid = item.str("touid", "").ifBlank { item.str("msgfromid", "") }
            val date = item.str("lastdateline", "").ifBlank { item.str("dateline", "") }
            if (touid.isEmpty()) return@mapNotNull null
            PmConversation(
                plid = item.str("plid", ""),
                toUid = touid,
                toUsername = DiscuzParser.unescape(item.str("tousername", "").ifBlank { item.str("msgfrom", "") }),
                avatar = DiscuzSite.avatar(touid, "medium"),
                lastMessage = item.str("message", ""),
                timeText = DiscuzParser.formatUnixOrText(date.ifBlank { item.str("vdateline", "") }),
                isUnread = item.bool("new") || item.bool("isnew"),
                lastPmid = item.str("pmid", ""),
                lastMessageAtMillis = date.toLongOrNull()?.takeIf { it > 0 }?.let { it * 1000 },
                messageCount = item.str("pmnum", "").toIntOrNull()?.takeIf { it >= 0 },
            )
        } ?: emptyList()
    }

    /**
     * Fetch one page of the conversation with [touid]; a null page asks for the newest. Rows come
     * oldest first, and pages count back from the newest message.
     */
    fun pmDetail(touid: String, page: Int?): PmDetailPage {
        // page is omitted for the newest page, and the request always bypasses the cache so new
        // messages show up.
        val params = mutableMapOf("subop" to "view", "touid" to touid)
        if (page != null) params["page"] = "$page"
        val response = http.get(DiscuzSite.api("mypm", params), jsonOpts.copy(forceFresh = true))
        response.requireSuccess()
        val json = response.json()
        loginGuard(json)
        val variables = json.obj("Variables") ?: failParse()
        val me = variables.str("member_uid", "")
        // Rows without a pmid are skipped. isMine compares the sender id with
        // Variables.member_uid, so when member_uid is missing only rows with an empty sender id
        // would count as mine.
        val messages = variables.arr("list")?.objects()?.mapNotNull { item ->
            val pmid = item.str("pmid", "").ifBlank { return@mapNotNull null }
            val from = item.str("msgfromid", "")
            val dateline = item.str("dateline", "")
            PmMessage(
                pmid = pmid,
                fromUid = from,
                fromUsername = DiscuzParser.unescape(item.str("msgfrom", "")),
                message = item.str("message", ""),
                timeText = DiscuzParser.formatUnixOrText(dateline),
                isMine = from == me,
                sentAtMillis = dateline.toLongOrNull()?.takeIf { it > 0 }?.let { it * 1000 },
            )
        } ?: emptyList()
        // count and perpage are passed through unchanged, and missing values default to what int()
        // returns. PmDetailPage uses them for paging.
        return PmDetailPage(messages, variables.int("count"), variables.int("perpage"))
    }

    /** Fetch the reply form fields Discuz! needs to quote a post. */
    fun replyQuote(tid: String, pid: String): DiscuzReplyQuote {
        // Both ids must parse as positive longs, otherwise the call fails before any request is
        // sent.
        if (tid.toLongOrNull()?.takeIf { it > 0L } == null) unavailable()
        if (pid.toLongOrNull()?.takeIf { it > 0L } == null) unavailable()
        // Loads the desktop reply form with repquote, always fresh, using the thread's first page
        // as referer.
        val response = http.get(
            "${DiscuzSite.replyPostPage("", tid)}&repquote=$pid&mobile=no",
            pcOpts.copy(referer = DiscuzSite.threadPage(1, tid), forceFresh = true),
        )
        response.requireSuccess()
        val text = response.text()
        // The reply may be XML that wraps HTML in CDATA. The first CDATA section is parsed when
        // present, otherwise the whole text.
        val html = Pattern.compile("<!\\[CDATA\\[(.*?)]]>", Pattern.DOTALL)
            .matcher(text)
            .let { matcher -> if (matcher.find()) matcher.group(1) ?: text else text }
        val doc = Jsoup.parse(html)
        // The presence of a login form means the session is not authorised to reply.
        if (doc.selectFirst("form[name=login], form[id^=loginform]") != null) {
            throw AppException(AppError.NeedLogin)
        }
        val form = doc.selectFirst("form#postform") ?: unavailable()
        val action = DiscuzSite.absolute(form.attr("action"))
        // The form action must point to mod=post with action=reply for this same tid, and the form
        // must contain a message textarea. Otherwise the quote form is treated as unavailable.
        val parameters = action.query()
        if (action.isBlank() || parameters["mod"] != "post" ||
            parameters["action"] != "reply" || parameters["tid"] != tid ||
            form.selectFirst("textarea[name=message]") == null) {
            unavailable()
        }
        // Each field in FIELD_NAMES must occur exactly once as an input, or the call fails. The
        // values are copied into a LinkedHashMap in FIELD_NAMES order and checked once more with
        // isValidFor.
        val values = DiscuzReplyQuote.FIELD_NAMES.associateWith { name ->
            form.select("input[name=$name]").singleOrNull()?.attr("value")
                ?: unavailable()
        }
        return DiscuzReplyQuote(tid, pid, LinkedHashMap(values)).takeIf { it.isValidFor(tid, pid) }
            ?: unavailable()
    }

    /** Search thread titles through the web search page. */
    fun search(keyword: String, formhash: String, fid: String?): List<ForumSearchResult> {
        // Searches titles only. A fid limits the search to one forum through srchfid[], and a
        // blank fid searches every forum.
        val fields = mutableMapOf(
            "formhash" to formhash,
            "srchtxt" to keyword,
            "srchtype" to "title",
            "searchsubmit" to "yes",
        )
        if (!fid.isNullOrBlank()) fields["srchfid[]"] = fid
        val response = http.postForm(
            "${DiscuzSite.ORIGIN}/search.php?mod=forum&searchsubmit=yes",
            fields,
            pcOpts.copy(referer = "${DiscuzSite.ORIGIN}/search.php?mod=forum"),
        )
        response.requireSuccess()
        val doc = response.document()
        // Any non-blank notice ends the search with an exception. The cloned notice has scripts,
        // styles and dialog buttons removed, and whitespace is collapsed. Login phrases map to
        // NeedLogin. search_ctrl, or a search message about frequency, interval or cooldown, maps
        // to SearchCooldown. Everything else becomes a Site error.
        doc.selectFirst("#messagetext, .alert_error, .alert_info")?.let { notice ->
            val cloned = notice.clone()
            cloned.select("script, style, .alert_btnleft, .alert_btnright").remove()
            val message = DiscuzParser.collapse(cloned.text())
            if (message.isNotBlank()) {
                val compact = message.replace(Regex("\\s+"), "")
                when {
                    message.contains("您需要先登录") || message.contains("请先登录") ->
                        throw AppException(AppError.NeedLogin)
                    compact.contains("search_ctrl", ignoreCase = true) ||
                        compact.contains("搜索") && (
                            compact.contains("只能进行一次搜索") ||
                                (compact.contains("两次搜索") && compact.contains("间隔")) ||
                                compact.contains("频繁") || compact.contains("冷却") ||
                                DiscuzParser.SEARCH_RETRY_SECONDS_RE.containsMatchIn(compact)
                        ) -> throw AppException(
                            AppError.SearchCooldown(
                                (DiscuzParser.SEARCH_RETRY_SECONDS_RE.find(compact)
                                    ?: DiscuzParser.SEARCH_INTERVAL_SECONDS_RE.find(compact))
                                    ?.groupValues?.get(1)?.toIntOrNull()
                                    ?.takeIf { it > 0 },
                                message,
                            ),
                        )
                    else -> throw AppException(AppError.Site(message))
                }
            }
        }
        // A login wall counts only when no thread list exists, so result pages that also show
        // login links are still parsed.
        if (doc.getElementById("threadlist") == null && DiscuzParser.isLoginWall(doc)) {
            throw AppException(AppError.NeedLogin)
        }
        // Each row needs a viewthread link with a readable tid and a non-blank title. In the spans
        // of the last paragraph, index 0 is the forum, 1 the author and 2 the time, each empty
        // when missing. Duplicates by tid keep the first.
        val results = doc.getElementById("threadlist")?.select("li.pbw, ul li")?.mapNotNull { item ->
            val anchor = item.selectFirst("h3 a[href*=mod=viewthread]") ?: return@mapNotNull null
            val tid = DiscuzParser.TID_RE.find(anchor.attr("href"))?.groupValues?.get(1) ?: return@mapNotNull null
            val paragraphs = item.select("p:last-of-type span")
            val title = anchor.text().trim()
            if (title.isEmpty()) return@mapNotNull null
            ForumSearchResult(
                tid = tid,
                subject = title,
                author = paragraphs.getOrNull(1)?.text()?.trim().orEmpty(),
                timeText = paragraphs.getOrNull(2)?.text()?.trim().orEmpty(),
                forumName = paragraphs.getOrNull(0)?.text()?.trim().orEmpty(),
            )
        }?.distinctBy { it.tid } ?: run {
            // Reached only when the page has no threadlist. The page's empty-result marker gives
            // an empty list, and anything else fails as a parse error.
            val empty = doc.select(".tl > .emp")
            if (empty.any { it.text().contains("没有找到匹配结果") }) {
                return@run emptyList()
            }
            failParse()
        }
        return results
    }

    /** Read the current account's user-group upgrade progress, or null when it cannot be found. */
    fun ownUpgrade(uid: String): ForumUserProfile? {
        // Fetches the desktop ajax user-group fragment, always fresh.
        val response = http.get(
            "${DiscuzSite.ORIGIN}/home.php?mod=spacecp&ac=usergroup&showextgroups=1&inajax=1&mobile=no",
            pcOpts.copy(forceFresh = true),
        )
        response.requireSuccess()
        val doc = response.text()
        // The uid must be a positive decimal without leading zeros, otherwise null is returned.
        if (!Pattern.compile("[1-9][0-9]*").matcher(uid).matches()) return null
        // Joins every CDATA section the pattern finds. With none, the raw text is parsed as the
        // fragment.
        val fragment = DiscuzUpgradeParser.cdata.findAll(doc)
            .map { it.groupValues[1] }
            .toList()
            .takeIf { it.isNotEmpty() }
            ?.joinToString("")
            ?: doc
        val page = Jsoup.parseBodyFragment(fragment)
        // A login wall, login form or notice box means no progress can be read, so null is
        // returned instead of an exception.
        if (DiscuzParser.isLoginWall(page) ||
            page.selectFirst("form[name=login], form[id^=loginform], #messagetext, .alert_error") != null) {
            return null
        }
        val root = page.getElementById("g_upmine_menu") ?: page.body()
        // The own menu is the ul.mbn with an li.hm entry that is not inside a post's avatar card.
        val spaceMenu = root.select("ul.mbn").firstNotNullOfOrNull { menu ->
            val children = menu.children()
            // A menu qualifies only if it has an li.hm child. A menu with no ancestors is accepted
            // as it is. Otherwise it is rejected when any ancestor has the favatar class, which
            // marks a post's avatar card.
            if (children.isEmpty() || children.none { it.normalName() == "li" && it.hasClass("hm") }) {
                return@firstNotNullOfOrNull null
            }
            val parent = menu.parents().takeIf(Elements::isNotEmpty) ?: return@firstNotNullOfOrNull menu
            parent.any { it.hasClass("favatar") }.takeIf { inAvatar -> !inAvatar }?.let { menu }
        } ?: return null
        val group = spaceMenu.parent() ?: return null
        // The first child whose text matches remainingPattern gives the points still needed, with
        // commas stripped. For example, "1,250" becomes 1250.
        val level = spaceMenu.children().firstNotNullOfOrNull { item ->
            DiscuzUpgradeParser.remainingPattern.find(item.text())?.groupValues?.get(1)
                ?.replace(",", "")?.toIntOrNull()
        }
        // The first .pbr2 bar with a width in its style gives the progress. A value from 0 to 100
        // is turned into a fraction, for example 45 becomes 0.45, and out-of-range or non-finite
        // values are skipped.
        val progress = spaceMenu.select(".pbr2").firstNotNullOfOrNull { bar ->
            DiscuzUpgradeParser.widthPattern.find(bar.attr("style"))?.groupValues?.get(1)
                ?.toFloatOrNull()?.takeIf { it.isFinite() && it in 0f..100f }?.div(100f)
        }
        val credits = spaceMenu.select("li, p").firstNotNullOfOrNull { item ->
            DiscuzUpgradeParser.creditsPattern.find(item.text())?.groupValues?.get(1)
                ?.replace(",", "")?.toIntOrNull()
        }
        // The group name is read from the extended-group link in the menu's parent element.
        val group2 = group.selectFirst("ul.extg > li > a[href*=usergroup]")?.text()?.trim().orEmpty()
        // When nothing at all was found, null is returned rather than an empty profile.
        if (level == null && progress == null && credits == null && group2.isBlank()) return null
        // The rank is the number from a "Rank: N" title, matched without regard to case, and is
        // shown with a fixed prefix. When absent, the level text is empty.
        val rank = spaceMenu.select("[title^=Rank:]").firstNotNullOfOrNull { element ->
            Pattern.compile("Rank:\\s*(\\d+)", Pattern.CASE_INSENSITIVE)
                .matcher(element.attr("title"))
                .takeIf { matcher -> matcher.find() }
                ?.group(1)
        }
        return ForumUserProfile(
            uid = uid,
            groupName = group2,
            levelText = rank?.let { "等级 $it" }.orEmpty(),
            credits = credits,
            nextLevelRemaining = level,
            siteCreditsProgress = progress,
        )
    }

    /** Fetch a user profile from the web profile page. */
    fun userProfile(uid: String, force: Boolean): ForumUserProfile {
        // force decides whether the cache is bypassed.
        val response = http.get(
            "${DiscuzSite.ORIGIN}/home.php?mod=space&uid=$uid&do=profile",
            pcOpts.copy(forceFresh = force),
        )
        response.requireSuccess()
        val doc = response.document()
        if (DiscuzParser.isLoginWall(doc)) throw AppException(AppError.NeedLogin)
        if (DiscuzParser.isLoginWall(doc)) {
            return ForumUserProfile(uid)
        }
        val content = doc.selectFirst("#ct") ?: doc.body()
        // The name comes from h2.mt, or else from the page title before the profile suffix. A
        // blank name gives a bare profile holding only the uid.
        val username = content.selectFirst("h2.mt")?.text()?.trim()
            ?: Pattern.compile("^(.+?)的个人资料")
                .matcher(doc.title())
                .let { matcher -> if (matcher.find()) matcher.group(1) else null }
                .orEmpty()
        if (username.isBlank()) {
            return ForumUserProfile(uid)
        }
        // If the avatar on the page belongs to another uid, a bare profile is returned rather than
        // someone else's data. When no avatar uid is found, this check is skipped.
        val profilePageUid = content.selectFirst("img[src*=avatar.php]")
            ?.attr("src")
            ?.let { DiscuzProfileParser.uidPattern.find(it) }
            ?.groupValues
            ?.get(1)
        if (profilePageUid != null && profilePageUid != uid) {
            return ForumUserProfile(uid)
        }
        return DiscuzProfileParser.parse(uid, content, username)
    }

    /** Send a private message through the mobile API. */
    fun sendPm(touid: String, message: String, hash: String): Unit {
        // Posts to the mobile sendpm endpoint, always fresh and tagged for submit diagnostics.
        val response = http.postForm(
            DiscuzSite.api("sendpm", emptyMap()),
            mapOf("formhash" to hash, "touid" to touid, "message" to message, "pmsubmit" to "yes"),
            jsonOpts.copy(forceFresh = true, diagnostic = DiagOp.POST_SUBMIT),
        )
        response.requireSuccess()
        // A body that is not JSON counts as a parse failure, not as success.
        val json = runCatching { response.json() }.getOrNull() ?: throw AppException(AppError.Parse)
        loginGuard(json)
        // A reply with no message counts as sent. A success message also returns normally.
        val message = json.discuzMessage() ?: return
        // The failure text is the message text, unless it is blank, starts with "mobile:" or the
        // code is message_can_not_send_2. In those cases the code is raised instead.
        val error = if (DiscuzParser.isSuccessMessage(message.code, message.text)) {
            null
        } else if (!message.text.isBlank() && !message.text.startsWith("mobile:") &&
            message.code != "message_can_not_send_2") {
            message.text
        } else {
            message.code
        }
        error?.let { throw AppException(AppError.Site(it)) }
    }

    /** Fetch post details from the PC thread page that the mobile API leaves out. */
    fun completePosts(
        tid: String, page: Int, authorid: String?, ordertype: Int,
    ): PcPostDetails {
        // Loads the desktop thread page for the same page, ordering and author filter as the
        // mobile call. The author id is URL-encoded, and ordertype is always sent, even when 0.
        val base = DiscuzSite.threadPage(page, tid)
        val author = authorid?.let { "&authorid=${URLEncoder.encode(it, "UTF-8")}" }.orEmpty()
        val response = http.get(
            "$base&mobile=no&ppp=10&ordertype=$ordertype$author",
            pcOpts,
        )
        response.requireSuccess()
        val document = response.document()
        // Each post container is keyed by the pid taken from its id, or from its postmessage_
        // child. Images come from file or zoomfile attributes and from src inside the message.
        // Posts with no images are left out, and for a repeated pid the last one wins.
        val imagesByPost = document.select("div[id^=post_], table[id^=pid]")
            .mapNotNull { post ->
                val key = DiscuzParser.PID_RE.find(post.id())?.groupValues?.get(1)
                    ?: post.selectFirst("[id^=postmessage_]")?.id()?.removePrefix("postmessage_")
                    ?: return@mapNotNull null
                val html = post.select("img[file], img[zoomfile], [id^=postmessage_] img[src]")
                    .joinToString("") { it.outerHtml() }
                DiscuzParser.dedupeImages(DiscuzParser.extractMessageImages(html))
                    .takeIf(List<String>::isNotEmpty)
                    ?.let { key to it }
            }
            .toMap()
        // Keeps only the posts whose message carries edit metadata, mapping pid to that value.
        val ratings = document.select("[id^=postmessage_]").mapNotNull { body ->
            PostEditMetadata.extract(body.html()).edited?.let {
                body.id().removePrefix("postmessage_") to it
            }
        }.toMap()
        // Pretty printing is turned off before any HTML is serialised. The map goes from pid to a
        // pair of the h2 title of the enclosing .pcb and the message HTML with scripts, attachment
        // lists and permission tips removed, minus its edit metadata.
        val threadSubject = document.outputSettings().prettyPrint(false).let {
            document.select("[id^=postmessage_]").associate { message ->
                val pid = message.id().removePrefix("postmessage_")
                val title = message.parents().firstOrNull { it.hasClass("pcb") }
                    ?.selectFirst("h2")?.text().orEmpty()
                val content = message.clone().apply {
                    select(
                        "script, style, ignore_js_op, dl.tattl, dl.pattl, " +
                            ".attach_nopermission, .attach_tips",
                    ).remove()
                }
                pid to (title to PostEditMetadata.extract(content.html()).html)
            }
        }
        // Each avatar block with a uid link becomes a parsed profile, keyed by uid. A uid of "0"
        // is skipped, and for repeated uids the last one wins.
        val profiles = document.select("div[id^=favatar]").mapNotNull { avatar ->
            avatar.selectFirst(".authi a[href*=uid=]")
                ?.let { link ->
                    val uid = DiscuzProfileParser.uidPattern.find(link.attr("href"))?.groupValues?.get(1)
                        ?.takeIf { it != "0" }
                        ?: return@mapNotNull null
                    uid to DiscuzProfileParser.parse(uid, avatar, link.text().trim())
                }
        }.toMap()
        return PcPostDetails(threadSubject, imagesByPost, profiles, ratings)
    }

    /** Submit a reply, a new thread or an edit of an existing post. */
    fun submit(form: PostForm, hash: String): PostResult {
        // Edits are posted to the desktop edit page as ajax. The reply is read as JSON first, and
        // otherwise as an XML or HTML page whose scripts carry the result.
        form.edit?.let { edit ->
            val response = http.postForm(
                "${DiscuzSite.editPostPage(edit.tid, edit.pid)}&editsubmit=yes" +
                    "&inajax=1&handlekey=qbyedit",
                form.fields(hash),
                pcOpts.copy(
                    referer = DiscuzSite.editPostPage(edit.tid, edit.pid),
                    forceFresh = true,
                    diagnostic = DiagOp.POST_SUBMIT,
                ),
            )
            response.requireSuccess()
            val text = response.text()
            // For a JSON reply, success needs a known success code, and the returned tid and pid
            // must each be blank or equal to the edited ones. Any code other than
            // post_edit_succeed marks the result as moderated. A failure passes the code, or
            // post_result_unknown, to fail.
            runCatching { JSONObject(text) }.getOrNull()?.let { json ->
                val message = json.discuzMessage()
                val code = message?.code.orEmpty()
                val variables = json.obj("Variables")
                val matched = code in EditPostResultParser.successCodes &&
                    (variables?.str("tid", "").isNullOrBlank() ||
                        variables?.str("tid", "") == edit.tid) &&
                    (variables?.str("pid", "").isNullOrBlank() ||
                        variables?.str("pid", "") == edit.pid)
                return if (matched) PostResult(
                    edit.tid,
                    edit.pid,
                    code != "post_edit_succeed",
                    variables?.str("formhash", "").orEmpty(),
                ) else EditPostResultParser.fail(code.ifBlank { "post_result_unknown" })
            }
            // Unwraps the XML root's text as HTML when there is one, otherwise parses the whole
            // reply. A form still being present means the edit page came back, and that is
            // reported as unknown.
            val xmlRoot = Jsoup.parse(text, "", Parser.xmlParser())
                .selectFirst("root")
            val html = xmlRoot?.text()?.let(Jsoup::parse) ?: Jsoup.parse(text)
            if (html.selectFirst("form") != null) EditPostResultParser.fail("post_result_unknown")
            // Script bodies from both parses are merged, duplicates removed, so the patterns see
            // every inline script once. A failure match is checked before a success match.
            val result = (html.select("script") + Jsoup.parse(text).select("script"))
                .distinctBy { it.data() }
                .joinToString("\n") { it.data() }
            EditPostResultParser.failure.find(result)?.let {
                EditPostResultParser.fail(EditPostResultParser.unescapeJs(it.groupValues[1]))
            }
            // In the success match, group 1 is the redirect location, group 2 the notice and group
            // 3 a JSON object. tid and pid come from the JSON, or from the location via tid= and
            // pid= or #pid. They must equal the edited ids, and the notice must contain one of the
            // success phrases.
            EditPostResultParser.success.find(result)?.let { match ->
                val json = runCatching { JSONObject(match.groupValues[3]) }.getOrNull()
                val location = EditPostResultParser.unescapeJs(match.groupValues[1])
                val resultTid = json?.str("tid", "").orEmpty().ifBlank {
                    Pattern.compile("[?&]tid=([^&#]+)").matcher(location)
                        .takeIf(Matcher::find)?.group(1).orEmpty()
                }
                val resultPid = json?.str("pid", "").orEmpty().ifBlank {
                    Pattern.compile("(?:[?&]pid=|#pid)(\\d+)").matcher(location)
                        .takeIf(Matcher::find)?.group(1).orEmpty()
                }
                val notice = EditPostResultParser.unescapeJs(match.groupValues[2])
                val successNotices = listOf("帖子编辑成功", "编辑成功", "编辑后的主题需要审核", "编辑后的回复需要审核")
                if (resultTid == edit.tid && resultPid == edit.pid &&
                    successNotices.any(notice::contains)) {
                    // The edit is marked as moderated when the notice contains the review word
                    // shared by the last two phrases. No new formhash is available from this path.
                    return PostResult(edit.tid, edit.pid, notice.contains("审核"), "")
                }
            }
            // With no recognised result, the page's alert text is reported, or
            // post_result_unknown.
            EditPostResultParser.fail(
                html.selectFirst(".alert_error, #messagetext")?.text()
                    ?.takeIf(String::isNotBlank) ?: "post_result_unknown",
            )
        }
        // target is a fid for a new thread and a tid for a reply. Each gets its own mobile
        // endpoint and referer.
        val target = form.target
        val url = if (form.newThread) DiscuzSite.api("newthread", mapOf("fid" to target))
        else DiscuzSite.api("sendreply", mapOf("tid" to target))
        val response = http.postForm(
            url,
            form.fields(hash),
            jsonOpts.copy(
                referer = if (form.newThread)
                    "${DiscuzSite.ORIGIN}/forum.php?mod=post&action=newthread&fid=$target"
                else DiscuzSite.threadPage(1, target),
                forceFresh = true,
                diagnostic = DiagOp.POST_SUBMIT,
            ),
        )
        response.requireSuccess()
        val text = response.text()
        // A body that is not JSON cannot prove that a post was created, so it is reported as
        // post_result_unknown.
        val json = runCatching { JSONObject(text) }.getOrNull()
            ?: throw AppException(AppError.Site("post_result_unknown"))
        val variables = json.obj("Variables")
        val pid = variables?.str("pid", "").orEmpty()
        val resultTid = variables?.str("tid", "").orEmpty()
        val message = json.discuzMessage()
        val code = message?.code.orEmpty()
        // Any result code mentioning login is a session failure.
        if (code.contains("login")) throw AppException(AppError.NeedLogin)
        // Replies need a new pid; new threads need a new pid or tid and a known success code.
        val pidCreated = pid.toLongOrNull()?.let { it > 0L } == true
        val tidCreated = resultTid.toLongOrNull()?.let { it > 0L } == true
        // A new thread also accepts a blank code, but a non-blank code must be in
        // NEWTHREAD_SUCCESS. A reply succeeds on a positive pid alone, whatever the code.
        val success = if (form.newThread) {
            (pidCreated || tidCreated) &&
                (code.isBlank() || PostResultParser.NEWTHREAD_SUCCESS.contains(code))
        } else pidCreated
        if (!success) {
            throw AppException(AppError.Site(code.ifBlank { "post_result_unknown" }))
        }
        // tid is whatever the server returned and may be empty for a reply. A refreshed formhash
        // is passed back when present.
        return PostResult(
            tid = resultTid,
            pid = pid,
            moderated = code.contains("mod_succeed")
                || code.contains("moderation"),
            formhash = variables?.str("formhash", "").orEmpty(),
        )
    }

    /** Upload a file through the Discuz! SWFUpload endpoint and return the new attachment id. */
    fun uploadAttachment(
        fid: String,
        tid: String,
        file: File,
        filename: String,
        mime: String,
        isImage: Boolean,
        pid: String,
    ): String {
        // First loads the form page that matches the context: the edit page when pid is set, the
        // reply page when tid is set, and otherwise the new-thread page for fid. The upload
        // credentials are read from that page.
        val options = pcOpts.copy(diagnostic = DiagOp.UPLOAD)
        val uploadTarget = "${DiscuzSite.ORIGIN}/forum.php?mod=post&action=newthread&fid=$fid".let { url ->
            if (pid.isNotEmpty()) {
                DiscuzSite.editPostPage(tid, pid)
            } else if (tid.isNotEmpty()) {
                DiscuzSite.replyPostPage(fid, tid)
            } else url
        }
        val pageResponse = http.get(uploadTarget, options)
        pageResponse.requireSuccess()
        val document = pageResponse.document()
        if (DiscuzParser.isLoginWall(document)) throw AppException(AppError.NeedLogin)
        val html = document.html()
        // The pattern yields a uid and an upload hash. No match, or uid "0", means the session
        // cannot upload.
        val credential = html.takeIf(String::isNotEmpty)
            ?.let { DiscuzParser.UPLOAD_CREDENTIAL_RE.find(it) }
            ?.let { match ->
                val uid = match.groupValues[1]
                val hash = match.groupValues[2]
                uid.takeIf { it != "0" }?.let { it to hash }
            }
            ?: throw AppException(AppError.Site("upload_nopermission"))
        val (uid, hash) = credential
        // When editing, the fid comes from the form's hidden input. A blank fid is searched for in
        // the page, and otherwise the caller's fid is used. It must be a positive number, or the
        // upload is refused.
        val resolvedFid = when {
            pid.isNotEmpty() ->
                document.selectFirst("form#postform input[name=fid]")?.attr("value").orEmpty()
            fid.isBlank() -> DiscuzParser.POST_FID_RE.find(html)?.groupValues?.get(1).orEmpty()
            else -> fid
        }
        if (resolvedFid.toLongOrNull()?.takeIf { it > 0L } == null) {
            throw AppException(AppError.Site("upload_nopermission"))
        }
        val url = "${DiscuzSite.ORIGIN}/misc.php?mod=swfupload&action=swfupload&operation=upload&fid=$resolvedFid"
        // Text fields carry the credentials and the type, and the file itself goes as the Filedata
        // part.
        val parts = listOf(
            field("uid", uid),
            field("hash", hash),
            field("type", if (isImage) "image" else "attach"),
            field("filetype", mime),
            MultipartPart(name = "Filedata", filename = filename, contentType = mime, diskFile = file),
        )
        val uploadOpts = options.copy(referer = uploadTarget)
        // File parts stream from disk with their MIME type, which is null when it cannot be
        // parsed. Text parts send their value, or an empty string when the value is null.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            for (part in parts) {
                val diskFile = part.diskFile
                if (diskFile != null) {
                    addFormDataPart(
                        part.name,
                        part.filename,
                        diskFile.asRequestBody(part.contentType?.toMediaTypeOrNull()),
                    )
                } else {
                    addFormDataPart(part.name, part.value ?: "")
                }
            }
        }.build()
        // Sent with the request built by the engine itself and the form page as referer. The
        // callback passed in does nothing.
        val uploadResponse = http.execute(OkHttpEngine.buildRequest(url, uploadOpts, body), uploadOpts) { _, _ -> }
        uploadResponse.requireSuccess()
        val result = uploadResponse.text().trim()
        // A body that does not match the expected result shape is treated as a lost session.
        if (result.isEmpty() || !DiscuzParser.UPLOAD_RESULT_RE.matches(result)) {
            throw AppException(AppError.NeedLogin)
        }
        val code = result.toLongOrNull() ?: throw AppException(AppError.Site("upload_result_unknown"))
        // A positive number is the new attachment id. 0 is unknown, and Long.MIN_VALUE is also
        // unknown because it cannot be negated. Other negatives name the error, for example -3
        // becomes upload_error_3.
        return when {
            code > 0 -> code.toString()
            code == 0L || code == Long.MIN_VALUE -> throw AppException(AppError.Site("upload_result_unknown"))
            else -> throw AppException(AppError.Site("upload_error_${-code}"))
        }
    }

    /** Delete an uploaded attachment through the Discuz! ajax endpoint. */
    fun deleteAttachment(
        aid: String,
        hash: String,
        tid: String,
        pid: String,
    ): Unit {
        // Ids that are not positive numbers are sent as "0" instead of being rejected.
        val threadId = tid.toLongOrNull()?.takeIf { it > 0L }?.toString() ?: "0"
        val postId = pid.toLongOrNull()?.takeIf { it > 0L }?.toString() ?: "0"
        val url = "${DiscuzSite.ORIGIN}/forum.php?mod=ajax&action=deleteattach" +
            "&inajax=yes&formhash=$hash&tid=$threadId&pid=$postId&aids[]=$aid"
        val response = http.get(
            url,
            jsonOpts.copy(forceFresh = true),
        )
        response.requireSuccess()
        // The XML root's text must be an integer of 0 or more. Anything missing, non-numeric or
        // negative is reported as upload_delete_failed.
        val result = Jsoup.parse(response.text(), "", Parser.xmlParser())
            .selectFirst("root")?.text()?.trim()?.toIntOrNull()
        if (result == null || result < 0) {
            throw AppException(AppError.Site("upload_delete_failed"))
        }
    }

    /** Add a thread to the account's favorites. */
    fun favoriteThread(tid: String, hash: String): Unit {
        val url = "${DiscuzSite.ORIGIN}/home.php?mod=spacecp&ac=favorite" +
            "&type=thread&id=$tid&formhash=$hash&inajax=1"
        val response = http.get(
            url,
            ReqOptions(referer = DiscuzSite.threadPage(1, tid)),
        )
        response.requireSuccess()
        // A non-null result from parseActionResult is the failure text and is raised as a Site
        // error. Null means one of the success markers was seen.
        DiscuzParser.parseActionResult(response.text(), FAVORITE_SUCCESS_MARKERS)
            ?.let { throw AppException(AppError.Site(it)) }
    }

    /** Remove a favorite by its Discuz! favid. */
    fun unfavoriteThread(favoriteId: String, hash: String): Unit {
        val response = http.get(
            "${DiscuzSite.ORIGIN}/home.php?mod=spacecp&ac=favorite&op=delete" +
                "&favid=$favoriteId&formhash=$hash&inajax=1",
            ReqOptions(referer = "${DiscuzSite.ORIGIN}"),
        )
        response.requireSuccess()
        // Uses its own deletion markers rather than FAVORITE_SUCCESS_MARKERS.
        DiscuzParser.parseActionResult(
            response.text(),
            listOf("favorite_delete_succeed", "取消收藏", "删除收藏"),
        )?.let { throw AppException(AppError.Site(it)) }
    }

    /** Post a comment on a reply through the mobile API. */
    fun addComment(
        tid: String,
        pid: String,
        message: String,
        formhash: String,
    ): Unit {
        // The comment flags travel in the endpoint's query, and only formhash and message go in
        // the body.
        val response = http.postForm(
            DiscuzSite.api(
                "sendreply",
                mapOf(
                    "tid" to tid,
                    "pid" to pid,
                    "comment" to "yes",
                    "commentsubmit" to "yes",
                ),
            ),
            mapOf("formhash" to formhash, "message" to message),
            jsonOpts.copy(
                referer = DiscuzSite.threadPage(1, tid),
                forceFresh = true,
                diagnostic = DiagOp.POST_SUBMIT,
            ),
        )
        response.requireSuccess()
        val json = runCatching { response.json() }.getOrNull() ?: throw AppException(AppError.Parse)
        loginGuard(json)
        val code = json.discuzMessage()?.code.orEmpty()
        // Only a code containing comment_add_succeed counts. A missing message is reported as
        // comment_result_unknown.
        if (!code.contains("comment_add_succeed")) {
            throw AppException(AppError.Site(code.ifBlank { "comment_result_unknown" }))
        }
    }

    fun fetchEditablePost(tid: String, pid: String): EditablePost {
        // Non-positive or non-numeric ids throw IllegalArgumentException before any request is
        // sent.
        require(tid.toLongOrNull()?.let { it > 0L } == true)
        require(pid.toLongOrNull()?.let { it > 0L } == true)
        val response = http.get(
            DiscuzSite.editPostPage(tid, pid),
            pcOpts.copy(
                referer = DiscuzSite.threadPage(1, tid),
                forceFresh = true,
            ),
        )
        response.requireSuccess()
        val html = response.text()
        if (!EditablePostParser.positive(tid) || !EditablePostParser.positive(pid)) {
            EditablePostParser.unavailable()
        }
        val doc = Jsoup.parse(html)
        // When the edit form is missing, a login form means NeedLogin. Otherwise the page notice,
        // or edit_post_unavailable, is raised.
        val form = doc.selectFirst("form#postform")
            ?: doc.selectFirst("form[name=login], form[id^=loginform]")
                ?.let { throw AppException(AppError.NeedLogin) }
            ?: throw AppException(
                doc.selectFirst("#messagetext, .alert_error")?.text()
                    ?.takeIf { it.isNotBlank() }?.let(AppError::Site)
                    ?: AppError.Site("edit_post_unavailable"),
            )
        // The form must post to this site's host at /forum.php with mod=post and action=edit. The
        // query values are URL-decoded before the comparison.
        val actionUri = URI(DiscuzSite.absolute(form.attr("action")))
        val actionQuery = actionUri.rawQuery.orEmpty()
            .split('&').associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        if (actionUri.host != URI("${DiscuzSite.ORIGIN}").host ||
            actionUri.path != "/forum.php" ||
            actionQuery["mod"] != "post" ||
            actionQuery["action"] != "edit"
        ) EditablePostParser.unavailable()
        // Reads the first matching input's value, or an empty string.
        fun value(name: String): String = form.selectFirst("input[name=$name]")?.attr("value").orEmpty()
        // The hidden tid and pid must match the request, the fid must be positive, and a formhash
        // must be present. Otherwise the post cannot be edited through this form.
        if (value("tid") != tid || value("pid") != pid ||
            !EditablePostParser.positive(value("fid")) ||
            value("formhash").isBlank()
        ) EditablePostParser.unavailable()
        // Any non-zero special type, such as a poll or trade post, is refused rather than edited
        // as a plain post.
        val special = value("special")
        if (special.isNotBlank() && special != "0") {
            throw AppException(AppError.Site("edit_post_special"))
        }
        // Special or sorted posts are flagged in an inline script.
        val specialScript = Pattern.compile(
            "var\\s+(?:special|sortid)\\s*=\\s*parseInt\\('([1-9]\\d*)'\\)",
        ).matcher(html)
        if (specialScript.find()) {
            throw AppException(AppError.Site("edit_post_special"))
        }
        val message = form.select("textarea[name=message]").singleOrNull()?.wholeText()
            ?: EditablePostParser.unavailable()
        val titleField = form.select("input[name=subject]").singleOrNull()
        // Keeps only the allowed field names. Disabled inputs and unchecked checkboxes or radios
        // are skipped, and a select gives its selected option, or its first option. For repeated
        // names the last value wins.
        val retainedFields = form.select("input[name], select[name]").mapNotNull { field ->
            val name = field.attr("name")
            if (name !in EditablePostParser.retained || field.hasAttr("disabled") ||
                field.attr("type") in setOf("checkbox", "radio") && !field.hasAttr("checked")
            ) return@mapNotNull null
            val fieldValue = if (field.tagName() == "select") {
                (field.selectFirst("option[selected]") ?: field.selectFirst("option"))?.`val`().orEmpty()
            } else field.attr("value")
            name to fieldValue
        }.toMap()
        // Hidden attachnew fields, grouped by attachment id.
        val newAttachmentValues = doc.select("input[name^=attachnew]")
            .mapNotNull { field ->
                val name = field.attr("name")
                // Group 1 of the attachment-field pattern is the attachment id used for grouping.
                // Each entry keeps the full field name and its value.
                EditablePostParser.attachmentField.matchEntire(name)?.let { match ->
                    Triple(match.groupValues[1], field.attr("name"), field.attr("value"))
                }
            }
            .groupBy { it.first }
        // Each attachupdate[N] input is one existing attachment and needs an imageattachN or
        // attachnameN element. The name comes from the image title or the file text, and the
        // preview from the image's src. The attachnew fields with the same id are attached in page
        // order, and repeated aids keep the first.
        val attachmentState = doc.select("input[name^=attachupdate]")
            .map { field ->
                val attachmentId = Regex("attachupdate\\[(\\d+)]").matchEntire(field.attr("name"))
                    ?.groupValues?.get(1)
                    ?: EditablePostParser.unavailable()
                val image = doc.getElementById("imageattach$attachmentId")
                val file = doc.getElementById("attachname$attachmentId")
                if (image == null && file == null) EditablePostParser.unavailable()
                ExistingPostAttachment(
                    attachmentId,
                    image?.attr("title") ?: file!!.text(),
                    image != null,
                    image?.selectFirst("img")?.attr("src")?.let(DiscuzSite::absolute).orEmpty(),
                    newAttachmentValues[attachmentId]
                        .orEmpty()
                        .associateTo(LinkedHashMap()) { (_, name, fieldValue) -> name to fieldValue },
                )
            }.distinctBy { it.aid }
        // The page's ATTACHNUM counters for used images and files must add up to the number of
        // attachments parsed. For example, 2 images and 1 file need 3 entries, otherwise the form
        // is rejected as incomplete.
        val expectedAttachCount = Regex("ATTACHNUM\\['(?:imageused|attachused)']\\s*=\\s*(\\d+)").findAll(html)
            .sumOf { match -> match.groupValues[1].toInt() }
        if (expectedAttachCount != attachmentState.size) {
            EditablePostParser.unavailable()
        }
        // The subject counts as editable only when the field exists and is not disabled, read-only
        // or hidden. firstPost comes from the inline isfirstpost = 1 flag.
        return EditablePost(
            tid = tid,
            pid = pid,
            fid = value("fid"),
            subject = titleField?.attr("value").orEmpty(),
            message = message,
            subjectEditable = titleField != null &&
                !titleField.hasAttr("disabled") && !titleField.hasAttr("readonly") &&
                titleField.attr("type") != "hidden",
            firstPost = Pattern.compile("var\\s+isfirstpost\\s*=\\s*1\\s*;")
                .matcher(html).find(),
            formhash = value("formhash"),
            retainedFields = retainedFields,
            attachments = attachmentState,
        )
    }

    /** Find the page that holds a post, or null when it cannot be located. */
    fun locatePostPage(tid: String, pid: String): Int? = try {
        // Pages are loaded through thread() as a guest, in default order and without an author
        // filter, and each page gives the helper its page count and pids. Cancellation is
        // rethrown, and any other error means the page could not be found.
        DiscuzParser.locatePostPage(pid) { page -> thread(tid, page, false, 0, null).let { it.totalPages to it.posts.map { p -> p.pid } } }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }

    companion object {
        /**
         * Success markers for favoriteThread. A reply containing any of them counts as favorited.
         */
        @JvmField
        val FAVORITE_SUCCESS_MARKERS = listOf("favorite_do_success", "收藏成功")

        /** Throw when a mobile API response says the session is not logged in. */
        @JvmStatic
        fun loginGuard(json: JSONObject) {
            // Any message code containing "login" raises NeedLogin. A reply with no message passes
            // through unchanged.
            val code = json.discuzMessage()?.code.orEmpty()
            if (code.contains("login") || code.contains("to_login")) {
                throw AppException(AppError.NeedLogin)
            }
        }
    }
}
