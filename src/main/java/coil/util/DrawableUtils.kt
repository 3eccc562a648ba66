@file:JvmName("DrawableUtils")

package coil.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.ViewOutlineProvider
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import coil.size.Scale
import coil.size.Size

import com.telviza.xiaoxiaoshuo8.App
import com.telviza.xiaoxiaoshuo8.AppContainer
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.core.AppError
import com.telviza.xiaoxiaoshuo8.core.AppException
import com.telviza.xiaoxiaoshuo8.core.DebugLog
import com.telviza.xiaoxiaoshuo8.data.local.AvatarShape
import com.telviza.xiaoxiaoshuo8.data.local.NightMode
import com.telviza.xiaoxiaoshuo8.data.local.ReaderTheme
import com.telviza.xiaoxiaoshuo8.data.notification.BookUpdateSync
import com.telviza.xiaoxiaoshuo8.data.notification.MessageNotificationPublisher
import com.telviza.xiaoxiaoshuo8.data.notification.NotificationSync
import com.telviza.xiaoxiaoshuo8.databinding.DialogChapterSearchBinding
import com.telviza.xiaoxiaoshuo8.model.BookListPage
import com.telviza.xiaoxiaoshuo8.model.ForumAnnouncement
import com.telviza.xiaoxiaoshuo8.net.StoredCookie
import com.telviza.xiaoxiaoshuo8.ui.base.dialogInput
import com.telviza.xiaoxiaoshuo8.ui.base.readable
import com.telviza.xiaoxiaoshuo8.ui.base.toast
import com.telviza.xiaoxiaoshuo8.ui.book.BookDetailActivity
import com.telviza.xiaoxiaoshuo8.ui.forum.AnnouncementTarget
import com.telviza.xiaoxiaoshuo8.ui.forum.BbCodeInline
import com.telviza.xiaoxiaoshuo8.ui.forum.DownloadEntry
import com.telviza.xiaoxiaoshuo8.ui.forum.ForumAnnouncementActivity
import com.telviza.xiaoxiaoshuo8.ui.forum.ForumListActivity
import com.telviza.xiaoxiaoshuo8.ui.forum.ForumListMode
import com.telviza.xiaoxiaoshuo8.ui.forum.MessageCenterActivity
import com.telviza.xiaoxiaoshuo8.ui.forum.ThreadActivity
import com.telviza.xiaoxiaoshuo8.ui.forum.ThreadListActivity
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.AttachmentManifest
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.EditorAttachment
import com.telviza.xiaoxiaoshuo8.ui.img.CircleOutlineProvider
import com.telviza.xiaoxiaoshuo8.ui.img.ImageViewerActivity
import com.telviza.xiaoxiaoshuo8.ui.mall.BookRow
import com.telviza.xiaoxiaoshuo8.ui.reader.ReaderPalette
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.regex.Pattern

import kotlin.math.roundToInt

import okhttp3.Cookie

import org.json.JSONArray
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode
import org.jsoup.select.NodeTraversor
import org.jsoup.select.NodeVisitor

/** 后台检查书架更新；失败时记日志并返回 true。 */
internal suspend fun runBookUpdateSync(sync: BookUpdateSync): Boolean = try {
    sync.runScheduled()
} catch (e: CancellationException) {
    throw e
} catch (e: Throwable) {
    DebugLog.w("BookUpdates", "Background shelf-update check failed", e)
    true
}


/** 后台同步消息通知。成功返回 false；登录失效返回 false，其他失败返回 true。 */
internal suspend fun runNotificationSync(sync: NotificationSync, publisher: MessageNotificationPublisher): Boolean = try {
    sync.run(publisher::publish)
    false
} catch (e: CancellationException) {
    throw e
} catch (e: AppException) {
    val error = e.error
    DebugLog.w("MessageNotifications", "Background sync failed: $error", e)
    error != AppError.LoginRequired
} catch (e: Throwable) {
    DebugLog.w("MessageNotifications", "Background sync failed", e)
    true
}


internal fun statusLabel(entry: DownloadEntry): Int = when (entry.availability.ordinal) {
    0 -> if (entry.record.publicDir) R.string.downloads_public else R.string.downloads_private
    1 -> R.string.downloads_unavailable
    2 -> R.string.downloads_legacy
    else -> throw NoWhenBranchMatchedException()
}


internal fun StoredCookie.toOkHttp(): Cookie = Cookie.Builder()
    .name(name)
    .value(value)
    .path(path)
    .expiresAt(expiresAt)
    .apply { if (hostOnly) hostOnlyDomain(domain) else domain(domain) }
    .apply { if (secure) secure() }
    .apply { if (httpOnly) httpOnly() }
    .build()


internal fun Cookie.toStored(): StoredCookie =
    StoredCookie(name, value, domain, path, expiresAt, secure, httpOnly, hostOnly)


fun ImageView.applyAvatarShape(shape: AvatarShape) {
    scaleType = ImageView.ScaleType.CENTER_CROP
    when (shape) {
        AvatarShape.Circle -> {
            clipToOutline = true
            outlineProvider = CircleOutlineProvider
        }
        AvatarShape.Square -> {
            clipToOutline = false
            outlineProvider = ViewOutlineProvider.BACKGROUND
        }
    }
}


fun applyNightMode(mode: NightMode) {
    AppCompatDelegate.setDefaultNightMode(
        when (mode) {
            NightMode.System -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            NightMode.Light -> AppCompatDelegate.MODE_NIGHT_NO
            NightMode.Dark -> AppCompatDelegate.MODE_NIGHT_YES
        }
    )
}


val NightMode.labelRes: Int
    get() = when (this) {
        NightMode.System -> R.string.night_mode_system
        NightMode.Light -> R.string.night_mode_light
        NightMode.Dark -> R.string.night_mode_dark
    }


fun container(context: Context): AppContainer = (context.applicationContext as App).container


fun Drawable.convertToBitmap(config: Bitmap.Config?, size: Size, scale: Scale, allowInexactSize: Boolean): Bitmap {
    // Fast path: if the input drawable is already a bitmap, we can just return it.
    if (this is BitmapDrawable) {
        val safeConfig = if (config == null || isHardware(config)) Bitmap.Config.ARGB_8888 else config

        if (this.bitmap.config == safeConfig) {
            // Config matches; the size must match too unless an inexact size is allowed.
            if (allowInexactSize) {
                return bitmap
            }
            val computedMultiplier = computeSizeMultiplier(
                srcWidth = bitmap.width,
                srcHeight = bitmap.height,
                dstWidth = if (size == Size.ORIGINAL) bitmap.width else toPx(size.width, scale),
                dstHeight = if (size == Size.ORIGINAL) bitmap.height else toPx(size.height, scale),
                scale = scale
            )
            if (computedMultiplier == 1.0) {
                return bitmap
            }
        }
    }

    // Slow path: draw the drawable on a canvas backed by a bitmap.
    val drawable = mutate()
    val bitmapDrawable = drawable as? BitmapDrawable
    val intrinsicWidth = bitmapDrawable?.bitmap?.width ?: drawable.intrinsicWidth
    val intrinsicHeight = bitmapDrawable?.bitmap?.height ?: drawable.intrinsicHeight
    val safeConfig = if (config == null || isHardware(config)) Bitmap.Config.ARGB_8888 else config

    // Fallback in case the dimensions are unknown.
    val widthPx = if (intrinsicWidth > 0) intrinsicWidth else 512
    val heightPx = if (intrinsicHeight > 0) intrinsicHeight else 512

    // Compute bitmap size first
    val multiplier = computeSizeMultiplier(
        srcWidth = widthPx,
        srcHeight = heightPx,
        dstWidth = if (size == Size.ORIGINAL) widthPx else toPx(size.width, scale),
        dstHeight = if (size == Size.ORIGINAL) heightPx else toPx(size.height, scale),
        scale = scale
    ).toDouble()

    val bitmapWidth = widthPx * multiplier
    val bitmapHeight = heightPx * multiplier

    val bitmap = Bitmap.createBitmap(bitmapWidth.roundToInt(), bitmapHeight.roundToInt(), safeConfig)

    val oldBounds = drawable.bounds
    val oldLeft = oldBounds.left
    val oldTop = oldBounds.top
    val oldRight = oldBounds.right
    val oldBottom = oldBounds.bottom
    drawable.setBounds(0, 0, bitmap.width, bitmap.height)
    drawable.draw(Canvas(bitmap))
    drawable.setBounds(oldLeft, oldTop, oldRight, oldBottom)
    return bitmap
}


/**
 * Copies [input] to [out]. Returns the number of bytes copied.
 *
 * [declaredLength] is the expected length, passed on to [onProgress]. [maxBytes] is the hard cap:
 * a declared length above it is rejected before reading anything, and bytes are counted as they
 * stream so the copy stops once the cap would be exceeded.
 */
internal inline fun copy(
    input: InputStream,
    out: OutputStream,
    declaredLength: Long,
    maxBytes: Long,
    onProgress: (bytesRead: Long, totalBytes: Long) -> Unit,
): Long {
    require(maxBytes >= 0) { "maxBytes must not be negative" }
    if (declaredLength > maxBytes) throw AppException(AppError.ResponseTooLarge(maxBytes))

    val buffer = ByteArray(16 * 1024)
    var copied = 0L
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        if (read == 0) continue
        if (copied > maxBytes - read) throw AppException(AppError.ResponseTooLarge(maxBytes))
        out.write(buffer, 0, read)
        copied += read
        onProgress(copied, declaredLength)
    }
    return copied
}


/** 把帖子 HTML 转成可读纯文本。 */
internal fun display(html: String): String {
    fun visit(out: StringBuilder, node: Node) {
        when (node) {
            // wholeText 保留正文里的空白。
            is TextNode -> out.append(node.wholeText)
            is Element -> {
                when (node.normalName()) {
                    // 不输出脚本和样式内容。
                    "style", "script" -> return
                    "img" -> {
                        // 图片：先取属性值，空则用文件名。
                        var caption = node.attr("").trim()
                        if (caption.isBlank()) {
                            caption = node.attr("src").substringBefore('?').substringAfterLast('/')
                                .substringBefore('.')
                        }
                        if (caption.isNotBlank()) out.append('[').append(caption).append(']')
                        return
                    }
                    "" -> {
                        out.append('\n')
                        return
                    }
                }
                val breakAround = node.normalName() in setOf("", "", "", "")
                if (breakAround) out.append('\n')
                for (c in node.childNodes()) visit(out, c)
                if (breakAround) out.append('\n')
            }
            else -> for (c in node.childNodes()) visit(out, c)
        }
    }

    val named = Pattern.compile("").matcher(html).replaceAll("$1")
    val doc = Jsoup.parseBodyFragment(named)
    val raw = StringBuilder()
    visit(raw, doc.body())
    val lines = raw.toString()
        .split(*charArrayOf()).joinToString("\n") { it.trimEnd() }
    return Pattern.compile("").matcher(lines).replaceAll("\n\n").trim()
}


/** 单行摘要。 */
internal fun summary(html: String): String =
    Pattern.compile("").matcher(display(html)).replaceAll(" ").trim()


fun AppError.editorText(context: Context): String {
    val code = (this as? AppError.Site)?.message
    code?.let {
        val resource = when (it) {
            "upload_error_1" -> R.string.editor_upload_file_type
            "upload_error_2" -> R.string.editor_upload_failed
            "upload_error_3", "upload_error_5" -> R.string.editor_upload_large
            "upload_error_4" -> R.string.editor_upload_permission
            "upload_error_6" -> R.string.editor_upload_group
            "upload_error_7" -> R.string.editor_upload_image_only
            "upload_error_8" -> R.string.editor_upload_image_permission
            "upload_error_9" -> R.string.editor_upload_failed
            "upload_error_10" -> R.string.editor_upload_hash
            "upload_error_11" -> R.string.editor_upload_quota
            "upload_error_12" -> R.string.editor_upload_name
            "upload_error_13" -> R.string.editor_upload_dimensions
            "upload_empty" -> R.string.editor_upload_empty
            "upload_invalid_type" -> R.string.editor_upload_type
            "upload_too_large" -> R.string.editor_upload_large
            "upload_nopermission" -> R.string.editor_upload_permission
            "upload_invalid_name" -> R.string.editor_upload_name
            "upload_delete_failed" -> R.string.editor_delete_failed
            "upload_unreadable" -> R.string.editor_upload_unreadable
            "upload_result_unknown" -> R.string.editor_upload_unknown
            "submit_invalid", "formhash_invalid" -> R.string.editor_expired
            "post_sm_isnull" -> R.string.forum_reply_empty
            "post_subject_isnull" -> R.string.forum_new_thread_need_title
            "post_subject_toolong" -> R.string.editor_title_long
            "post_edit_timelimit", "post_thread_closed", "post_edit_nopermission" ->
                R.string.editor_edit_permission
            "edit_post_special" -> R.string.editor_edit_special
            "edit_post_changed" -> R.string.editor_edit_changed
            "edit_post_unavailable" -> R.string.editor_edit_unavailable
            "thread_nonexistence" -> R.string.editor_thread_missing
            "reply_quote_unavailable" -> R.string.editor_quote_unavailable
            "draft_write_failed" -> R.string.editor_draft_failed
            "post_result_unknown" -> R.string.editor_unknown
            else -> null
        }
        resource?.let { return context.getString(it) }
    }
    return toText(context)
}


fun intent(context: Context, bookUrl: String, title: String): Intent =
    Intent(context, BookDetailActivity::class.java).putExtra("url", bookUrl).putExtra("title", title)


fun threadListIntent(context: Context, fid: String, name: String): Intent =
    Intent(context, ThreadListActivity::class.java).putExtra("", fid).putExtra("name", name)


fun intent(context: Context, mode: ForumListMode): Intent {
    if (mode != ForumListMode.Notices && mode != ForumListMode.PmList) {
        return Intent(context, ForumListActivity::class.java).putExtra("mode", mode.name)
            .putExtra("", null as String?)
    }
    return notificationCenterIntent(context)
}


fun intent(context: Context, urls: List<String>, index: Int): Intent =
    Intent(context, ImageViewerActivity::class.java)
        .putStringArrayListExtra("urls", ArrayList(urls))
        .putExtra("index", index.coerceIn(0, (urls.size - 1).coerceAtLeast(0)))


fun notificationCenterIntent(context: Context): Intent = Intent(context, MessageCenterActivity::class.java)


fun isAnnouncement(uri: URI): Boolean =
    uri.host.equals(URI("").host, ignoreCase = true) &&
        uri.path == "/forum.php" &&
        parameter(uri, "mod") == "announcement"


/** 公告链接指向的目标；地址不合格时返回 null。 */
private fun announcementTarget(url: String): AnnouncementTarget? {
    val uri = parse(url) ?: return null
    if (!uri.host.equals(URI("").host, ignoreCase = true)) return AnnouncementTarget.Detail

    fun id(name: String): String? = parameter(uri, name)?.takeIf { it.matches(Regex("[0-9]+")) }

    val mod = parameter(uri, "mod")
    if (uri.path == "/forum.php") {
        if (mod == "viewthread" || mod == "redirect" && parameter(uri, "goto") == "findpost") {
            val tid = id("") ?: id("ptid")
            if (tid != null) return AnnouncementTarget.Thread(tid, id("pid") ?: "")
        }
        if (mod == "forumdisplay") {
            id("")?.let { return AnnouncementTarget.Forum(it) }
        }
    }
    Regex("/thread-([0-9]+)-[0-9]+-[0-9]+\\.html").matchEntire(uri.path)?.let {
        return AnnouncementTarget.Thread(it.groupValues[1], "")
    }
    Regex("/forum-([0-9]+)-[0-9]+\\.html").matchEntire(uri.path)?.let {
        return AnnouncementTarget.Forum(it.groupValues[1])
    }
    return AnnouncementTarget.Detail
}


fun open(context: Context, announcement: ForumAnnouncement) {
    val url = announcement.url
    val title = announcement.title
    val intent = when (val target = announcementTarget(url)) {
        is AnnouncementTarget.Thread -> ThreadActivity.intent(context, target.tid, title, target.pid)
        is AnnouncementTarget.Forum -> threadListIntent(context, target.fid, title)
        AnnouncementTarget.Detail -> Intent(context, ForumAnnouncementActivity::class.java)
            .putExtra("announcement_url", url)
            .putExtra("announcement_title", title)
            .putExtra("announcement_date", announcement.date)
        null -> {
            context.toast(R.string.forum_announcement_unsupported_link)
            return
        }
    }
    context.startActivity(intent)
}


/** 解析 http(s) 地址；不合格返回 null。 */
fun parse(url: String): URI? = runCatching { URI(url) }.getOrNull()?.takeIf {
    it.scheme?.lowercase() in setOf("http", "https") && !it.host.isNullOrBlank()
}


fun resolve(base: String, href: String): String? {
    if (href.isBlank()) return null
    val resolved = runCatching { URI(base).resolve(href.trim()).toString() }.getOrNull() ?: return null
    return parse(resolved)?.toString()
}


fun ReaderTheme.palette(activity: AppCompatActivity): ReaderPalette = when (this) {
    ReaderTheme.Paper -> light(activity.getColor(R.color.reader_paper_bg), activity.getColor(R.color.reader_paper_text), activity)
    ReaderTheme.Green -> light(activity.getColor(R.color.reader_green_bg), activity.getColor(R.color.reader_green_text), activity)
    ReaderTheme.Blue -> light(activity.getColor(R.color.reader_blue_bg), activity.getColor(R.color.reader_blue_text), activity)
    ReaderTheme.Sepia -> light(activity.getColor(R.color.reader_sepia_bg), activity.getColor(R.color.reader_sepia_text), activity)
    ReaderTheme.Night -> ReaderPalette(
        false,
        activity.getColor(R.color.reader_night_bg),
        activity.getColor(R.color.reader_night_text),
        activity.getColor(R.color.reader_bar_dark),
        activity.getColor(R.color.reader_bar_dark_text),
    )
}


fun light(bg: Int, text: Int, activity: AppCompatActivity) =
    ReaderPalette(true, bg, text, activity.getColor(R.color.reader_bar_light), activity.getColor(R.color.reader_bar_light_text))


fun md5Hex(input: String): String =
    MessageDigest.getInstance("").digest(input.toByteArray()).joinToString("") {
        "0123456789abcdef"[it.toInt() and 0xff ushr 4].toString() +
            "0123456789abcdef"[it.toInt() and 0x0f]
    }


fun parameter(uri: URI, name: String): String? {
    val query = uri.rawQuery.orEmpty()
    return query.split(*charArrayOf()).firstNotNullOfOrNull { pair ->
        val encodedKey = pair.substringBefore('=')
        val key = runCatching {
            URLDecoder.decode(encodedKey, "UTF-8")
        }.getOrNull() ?: return@firstNotNullOfOrNull null
        if (key != name) {
            return@firstNotNullOfOrNull null
        }
        val encodedValue = pair.substringAfter('=', "")
        runCatching {
            URLDecoder.decode(encodedValue, "UTF-8")
        }.getOrNull()
    }
}


/** 把图片地址包成 `[img]` 代码；地址不合格时返回 null。 */
fun networkCode(url: String): String? {
    // 前后空白先剥掉；中间的控制字符照样拦。
    val trimmed = url.trim()
    // Reject control characters and brackets.
    if (trimmed.any { it.isISOControl() || it == '[' || it == ']' }) return null
    val parsed = runCatching { URI(trimmed) }.getOrNull()
    if (parsed == null || parsed.scheme?.lowercase() !in setOf("http", "https") ||
        parsed.host.isNullOrBlank() || parsed.userInfo != null) return null
    // Use the ASCII form of the parsed URI, not the raw input.
    return "[img]${parsed.toASCIIString()}[/img]"
}


fun render(source: String): BbCodeInline.Rich {
    val body = Jsoup.parseBodyFragment(source).body()
    body.select("script, style").remove()
    val raw = StringBuilder()
    NodeTraversor.traverse(object : NodeVisitor {
        override fun head(node: Node, depth: Int) {
            if (node is TextNode) raw.append(node.wholeText)
        }

        override fun tail(node: Node, depth: Int) = Unit
    }, body)
    val text = raw.toString()
    val out = StringBuilder()
    val spans = ArrayList<BbCodeInline.Styled>()
    val stack = ArrayList<BbCodeInline.Open>()
    var cursor = 0
    while (cursor < text.length) {
        val match = BbCodeInline.token.find(text, cursor) ?: break
        out.append(text, cursor, match.range.first)
        val tag = match.groupValues[2].lowercase()
        val closing = match.groupValues[1].isNotEmpty()
        cursor = match.range.last + 1
        when {
            tag !in BbCodeInline.tags -> out.append(match.value)
            closing -> {
                val open = stack.lastOrNull()
                if (open != null && open.tag == tag) {
                    stack.removeAt(stack.lastIndex)
                    BbCodeInline.effectOf(open.tag, open.attr)?.let {
                        spans.add(BbCodeInline.Styled(open.contentStart, out.length, it))
                    }
                } else {
                    out.append(match.value)
                }
            }
            // 嵌套层数上限，超出的标签原样输出。
            stack.size < 64 -> stack.add(BbCodeInline.Open(tag, out.length, match.groupValues[3]))
            else -> out.append(match.value)
        }
    }
    out.append(text, cursor, text.length)
    // 未闭合的标签一直作用到文末。
    while (stack.isNotEmpty()) {
        val open = stack.removeAt(stack.lastIndex)
        BbCodeInline.effectOf(open.tag, open.attr)?.let {
            spans.add(BbCodeInline.Styled(open.contentStart, out.length, it))
        }
    }
    return BbCodeInline.Rich(
        out.toString(),
        spans.filter { it.effect == BbCodeInline.Effect.Bold || it.effect is BbCodeInline.Effect.Color },
    )
}


fun Context.showPageJumpDialog(pageCount: Int, current: Int?, title: String, onJump: (Int) -> Unit): AlertDialog {
    val (view, input) = dialogInput(getString(R.string.forum_page_range, pageCount))
    if (current != null) {
        input.setText(current.toString())
        input.selectAll()
    }
    val dialog = MaterialAlertDialogBuilder(this)
        .setTitle(title)
        .setView(view)
        .setPositiveButton(R.string.common_ok, null)
        .setNegativeButton(R.string.common_cancel, null)
        .create()
    dialog.setOnShowListener {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val page = input.text.toString().trim().toIntOrNull()
            if (page == null || page !in 1..pageCount) {
                input.error = getString(R.string.forum_page_range, pageCount)
            } else {
                onJump(page)
                dialog.dismiss()
            }
        }
    }
    dialog.show()
    return dialog
}


fun AppCompatActivity.showSearchDialog(titleRes: Int, hintRes: Int, errorRes: Int, onSubmit: (String) -> Boolean) {
    val binding = DialogChapterSearchBinding.inflate(layoutInflater)
    binding.searchInputLayout.hint = getString(hintRes)
    val dialog = MaterialAlertDialogBuilder(this)
        .setTitle(titleRes)
        .setView(binding.root)
        .setNegativeButton(R.string.common_cancel, null)
        .setPositiveButton(R.string.common_search, null)
        .create()
    dialog.setOnShowListener {
        fun submit() {
            val text = binding.searchInput.text?.toString()
            if (onSubmit(text ?: "")) {
                dialog.dismiss()
            } else {
                binding.searchInputLayout.error = getString(errorRes)
            }
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { submit() }
    }
    dialog.show()
}


fun BookListPage.toRows(scope: String): List<BookRow> = buildList {
    sections.forEach { section ->
        if (section.books.isNotEmpty()) {
            if (section.title.isNotBlank()) add(BookRow.Header(section.title, scope))
            section.books.forEachIndexed { index, book ->
                add(BookRow.Item(book, section.style, index + 1, scope))
            }
        }
    }
}


internal fun AppError.toText(context: Context) = when (this) {
    AppError.Network -> context.getString(R.string.error_network)
    AppError.Timeout -> context.getString(R.string.error_timeout)
    is AppError.Http -> context.getString(R.string.error_http, code)
    is AppError.ResponseTooLarge -> context.getString(
        R.string.error_response_too_large,
        (maxBytes + 1024L * 1024L - 1L) / (1024L * 1024L),
    )
    AppError.Parse -> context.getString(R.string.error_parse)
    AppError.LoginRequired -> context.getString(R.string.login_required)
    is AppError.SearchCooldown -> retryAfterSeconds?.let {
        context.getString(R.string.forum_search_cooldown_countdown, it)
    } ?: context.getString(R.string.forum_search_cooldown_unknown, message)
    is AppError.Site -> when {
        message == "__keyword_too_short__" -> context.getString(R.string.search_keyword_too_short)
        message.removePrefix("mobile:") == "message_can_not_send_2" -> context.getString(R.string.forum_pm_rate_limited)
        message == "postcomment_error" -> context.getString(R.string.forum_comment_not_allowed)
        else -> message.ifBlank { context.getString(R.string.error_unknown) }
    }
    AppError.Unknown -> context.getString(R.string.error_unknown)
}


/** 只治 ForegroundColorSpan；其他样式保留。无颜色范围不分配 no-op copy。 */
fun CharSequence.withReadableColors(surface: Int, foreground: Int): CharSequence {
    val spanned = this as? Spanned ?: return this
    val colorSpans = spanned.getSpans(0, length, ForegroundColorSpan::class.java)
    if (colorSpans.isEmpty()) return this
    return SpannableStringBuilder(this).apply {
        colorSpans.forEach(::removeSpan)
        colorSpans.toList()
            .asReversed()
            .sortedByDescending(spanned::getSpanStart)
            .forEach { span ->
                setSpan(
                    ForegroundColorSpan(readable(span.foregroundColor, surface, foreground)),
                    spanned.getSpanStart(span),
                    spanned.getSpanEnd(span),
                    spanned.getSpanFlags(span),
                )
            }
    }
}


fun parseAttachmentManifest(json: String): AttachmentManifest.ParseResult = runCatching {
    val array = JSONArray(json)
    val attachments = (0 until array.length()).map { index ->
        val item = array.getJSONObject(index)
        val id = item.getString("")
        val numericId = id.toLongOrNull()
        require(numericId != null && numericId > 0L)
        EditorAttachment(
            id,
            item.getString("name"),
            item.getBoolean("image"),
            item.optString("path"),
            item.optLong("size"),
            item.optBoolean("existing"),
            item.optString("url"),
        )
    }
    AttachmentManifest.ParseResult.Valid(attachments)
}.getOrElse { AttachmentManifest.ParseResult.Malformed }


fun canOfferProfileMessage(currentUid: String, targetUid: String): Boolean {
    val target = targetUid.trim()
    val current = currentUid.trim()
    return target.isNotEmpty() && target != "0" &&
        (current.isEmpty() || current == "0" || current != target)
}


/** 删除缓存目录下的文件；有删不掉的就抛 IOException。 */
internal fun clearCacheFiles(cacheDir: File) {
    if (!cacheDir.exists()) return
    val children = cacheDir.listFiles() ?: throw IOException("Cannot list cache directory")
    var failed = false
    children.forEach { child ->
        if (!child.delete() && child.exists()) failed = true
    }
    if (failed) throw IOException("Some cache files could not be deleted")
}
