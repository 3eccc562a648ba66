/*
 * Shared helpers: mapping exceptions and HTTP codes to AppError and AppError to text, lenient
 * reading of Discuz JSON, URL and text parsing, view and dialog utilities, post-body checks,
 * download file typing, and inset and text-diff math for the editor. Extension functions sit
 * beside plain functions for Java callers whose @JvmName keeps their JVM signatures apart, and
 * JvmMultifileClass lets several files share the ExtKt facade class.
 */
@file:JvmName("ExtKt")
@file:JvmMultifileClass

package com.telviza.xiaoxiaoshuo8.ui.base

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.telviza.xiaoxiaoshuo8.model.Book
import com.telviza.xiaoxiaoshuo8.ui.forum.DownloadKind
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.EditorAttachment
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.EditorTextChange
import com.telviza.xiaoxiaoshuo8.ui.img.BookCoverDrawable
import com.telviza.xiaoxiaoshuo8.ui.img.ImageLoader
import com.telviza.xiaoxiaoshuo8.ui.img.MediaSaver
import java.io.File
import java.util.Locale
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.core.AppError
import com.telviza.xiaoxiaoshuo8.core.AppException
import com.telviza.xiaoxiaoshuo8.core.DiscuzMessage
import com.telviza.xiaoxiaoshuo8.data.discuz.DiscuzReplyQuote
import com.telviza.xiaoxiaoshuo8.net.HttpFileResponse
import com.telviza.xiaoxiaoshuo8.net.HttpResponse
import com.telviza.xiaoxiaoshuo8.net.MultipartPart
import java.io.IOException
import java.io.InterruptedIOException
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// ── 错误 ────────────────────────────────────────────────

/** 转成 [AppException]：已是则原样返回；超时、网络、JSON 错误各归其类，其余为 Unknown。 */
fun Throwable.toAppException(): AppException = when (this) {
    is AppException -> this
    is InterruptedIOException -> AppException(AppError.Timeout, this)
    is IOException -> AppException(AppError.Network, this)
    is JSONException -> AppException(AppError.Parse, this)
    else -> AppException(AppError.Unknown(message ?: javaClass.simpleName), this)
}

/** 非 2xx 响应抛 [AppError.Http]。 */
fun HttpResponse.requireSuccess() {
    // Any code outside 200..299 throws with that code, e.g. 304 and 404 alike.
    if (code !in 200..299) throw AppException(AppError.Http(code))
}

fun HttpFileResponse.requireSuccess() {
    if (code !in 200..299) throw AppException(AppError.Http(code))
}

@JvmName("requireSuccessOf")
fun requireSuccess(response: HttpFileResponse) = response.requireSuccess()

fun failParse(): Nothing = throw AppException(AppError.Parse)

/** 引用回复所需的表单取不到。 */
fun unavailable(): Nothing = throw AppException(AppError.Site("reply_quote_unavailable"))

// ── JSON ────────────────────────────────────────────────

/** 字符串或数字都按文本读；缺失或 null 时给 [default]。 */
fun JSONObject.str(name: String, default: String): String =
    if (isNull(name)) default else opt(name)?.toString() ?: default

/**
 * Reads the value as text, so " 42 " gives 42, while "", "abc", "3.5" or a number beyond Int range
 * give 0.
 */
fun JSONObject.int(name: String): Int = str(name, "").trim().toIntOrNull() ?: 0

/** true、非零数字、"yes" 都算真。 */
fun JSONObject.bool(name: String): Boolean = when (val v = str(name, "").trim().lowercase()) {
    "true", "yes" -> true
    else -> (v.toLongOrNull() ?: 0L) != 0L
}

fun JSONObject.obj(name: String): JSONObject? = optJSONObject(name)

fun JSONObject.arr(name: String): JSONArray? = optJSONArray(name)

/**
 * Entries that are not objects are skipped rather than failing, so [{"a":1}, 2, null] yields one
 * object.
 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * JSON null entries are dropped and numbers become text, e.g. ["a", 5, null] gives "a" and "5".
 */
fun JSONArray.strings(): List<String> = (0 until length()).mapNotNull { if (isNull(it)) null else opt(it)?.toString() }

/** Discuz 移动接口的 `Message`：messageval 为代码，messagestr 为正文；两者皆空时为 null。 */
fun JSONObject.discuzMessage(): DiscuzMessage? {
    val message = obj("Message") ?: return null
    val code = message.str("messageval", "")
    val text = message.str("messagestr", "")
    // Either part alone is enough, so a code with blank text still yields a message; a missing
    // Message object gives null above.
    return if (code.isBlank() && text.isBlank()) null else DiscuzMessage(code, text)
}

// ── 文本 ────────────────────────────────────────────────

/** 地址里的查询参数（已解码）；同名参数取第一个。 */
fun String.query(): Map<String, String> {
    val result = LinkedHashMap<String, String>()
    // Only the part after the first '?' and before '#' is read, so an address without '?' gives an
    // empty map; "p?tid=5&tid=6&flag#top" gives tid=5 and flag with an empty value.
    substringAfter('?', "").substringBefore('#').split('&').forEach { pair ->
        if (pair.isEmpty()) return@forEach
        // A pair whose key or value fails to decode, such as a broken % escape, is skipped whole;
        // URLDecoder also turns '+' into a space.
        val key = runCatching { URLDecoder.decode(pair.substringBefore('='), "UTF-8") }.getOrNull() ?: return@forEach
        val value = runCatching { URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8") }.getOrNull() ?: return@forEach
        result.putIfAbsent(key, value)
    }
    return result
}

/** 纯数字且大于 0。 */
fun String.positiveId(): Boolean = all { it in '0'..'9' } && (toLongOrNull() ?: 0L) > 0L

fun field(name: String, value: String?): MultipartPart = MultipartPart(name = name, value = value)

/**
 * Parameters after ';' are ignored and case does not matter, so "IMAGE/png; charset=x" counts and
 * null does not.
 */
fun String?.isImageContentType(): Boolean =
    this?.substringBefore(';')?.trim()?.startsWith("image/", ignoreCase = true) == true

/** 读回草稿里存的服务端引用 `{"tid","pid","fields":{}}`；空或损坏时为 null。 */
fun String.decode(): DiscuzReplyQuote? {
    if (isBlank()) return null
    // Invalid JSON or a missing tid, pid or fields object makes the whole result null rather than
    // a partial quote.
    return runCatching {
        val json = JSONObject(this)
        val fields = LinkedHashMap<String, String>()
        json.getJSONObject("fields").let { f -> f.keys().forEach { fields[it] = f.getString(it) } }
        DiscuzReplyQuote(json.getString("tid"), json.getString("pid"), fields)
    }.getOrNull()
}

// ── 界面 ────────────────────────────────────────────────

fun AppError.toText(context: Context) = when (this) {
    AppError.Network -> context.getString(R.string.error_network)
    // The size limit below is shown in whole MiB rounded up: a limit one byte over 8 MiB shows 9,
    // exactly 8 MiB shows 8.
    AppError.Timeout -> context.getString(R.string.error_timeout)
    is AppError.Http -> context.getString(R.string.error_http, code)
    is AppError.ResponseTooLarge -> context.getString(
        R.string.error_response_too_large,
        (maxBytes + 1024L * 1024L - 1L) / (1024L * 1024L),
    )
    AppError.Parse -> context.getString(R.string.error_parse)
    AppError.NeedLogin -> context.getString(R.string.login_required)
    is AppError.SearchCooldown -> retryAfterSeconds?.let {
        // With no known wait time the text that carries the site's message is used instead of the
        // countdown.
        context.getString(R.string.forum_search_cooldown_countdown, it)
    } ?: context.getString(R.string.forum_search_cooldown_unknown, message)
    is AppError.Site -> when {
        message == "__keyword_too_short__" -> context.getString(R.string.search_keyword_too_short)
        // The "mobile:" prefix is dropped before matching, so both forms of this code map to the
        // rate-limit text; site messages that match nothing are shown as is, and a blank one
        // becomes the generic error.
        message.removePrefix("mobile:") == "message_can_not_send_2" -> context.getString(R.string.forum_pm_rate_limited)
        message == "postcomment_error" -> context.getString(R.string.forum_comment_not_allowed)
        else -> message.ifBlank { context.getString(R.string.error_unknown) }
    }
    is AppError.Unknown -> context.getString(R.string.error_unknown)
}


fun Context.toast(text: CharSequence) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

fun Context.toast(@StringRes res: Int) = Toast.makeText(this, res, Toast.LENGTH_SHORT).show()

/**
 * These names are needed because the extension Context.toast compiles to the same static signature
 * as this plain toast(Context, …) overload.
 */
@JvmName("toastText")
fun toast(context: Context, text: CharSequence) = context.toast(text)

@JvmName("toastRes")
fun toast(context: Context, @StringRes res: Int) = context.toast(res)

/** dp 换算成像素（截断取整）。 */
fun View.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

/**
 * Truncation means 1dp at density 2.75 becomes 2px, not 3.
 */
fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

@JvmName("dpOfView")
fun dp(view: View, value: Int): Int = view.dp(value)

@JvmName("dpOfContext")
fun dp(context: Context, value: Int): Int = context.dp(value)

/** true 显示，false 收起（GONE）。 */
fun View.visible(show: Boolean) {
    visibility = if (show) View.VISIBLE else View.GONE
}

@JvmName("visibleOf")
fun visible(view: View, show: Boolean) = view.visible(show)

/** 文件大小文本（B/KB/MB/GB）；大小未知（≤0）时，[showZero] 为真给 "0 B"，否则给空串。 */
fun formatFileSize(bytes: Long, showZero: Boolean): String {
    if (bytes <= 0L) return if (showZero) "0 B" else ""
    val units = arrayOf("B", "KB", "MB", "GB")
    var value = bytes.toDouble()
    var unit = 0
    // Divides by 1024 until below 1024 or at GB: 1536 gives "1.5 KB", 1023 stays "1023 B", and
    // sizes past 1024 GB stay in GB.
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    // Locale.US keeps the decimal point as '.' whatever the device locale.
    return if (unit == 0) "$bytes B" else String.format(Locale.US, "%.1f %s", value, units[unit])
}

/** 无通知渠道的旧系统上的提醒方式：[alert] 为假时静默。 */
fun NotificationCompat.Builder.legacyAlert(alert: Boolean): NotificationCompat.Builder =
    if (alert) {
        // Defaults and priority only take effect where there are no notification channels; on
        // newer systems the channel's settings decide.
        setDefaults(NotificationCompat.DEFAULT_ALL).setPriority(NotificationCompat.PRIORITY_DEFAULT)
    } else {
        setSilent(true).setPriority(NotificationCompat.PRIORITY_LOW)
    }

/** 对话框里的单行输入框：返回外层视图与输入框。 */
fun Context.dialogInput(hint: String): Pair<View, EditText> {
    val layout = TextInputLayout(this)
    // Built from the layout's context so the field shares whatever theme the layout applies.
    val input = TextInputEditText(layout.context)
    input.isSingleLine = true
    layout.hint = hint
    layout.addView(input)
    val pad = dp(20)
    layout.setPadding(pad, dp(8), pad, 0)
    return layout to input
}

@JvmName("dialogInputOf")
fun dialogInput(context: Context, hint: String): Pair<View, EditText> = context.dialogInput(hint)

/** 未读角标：有未读时显示数字（超过 99 显示 99+），行的无障碍描述随之改为未读说明。 */
fun View.bind(badge: TextView, count: Int, label: String, unreadLabel: String) {
    badge.visible(count > 0)
    // Text is set even while hidden; 150 shows "99+", and 0 hides the badge and restores the plain
    // label.
    badge.text = if (count > 99) "99+" else count.toString()
    contentDescription = if (count > 0) unreadLabel else label
}

/** 书封：加载失败时画一张带书名和作者的封面。 */
fun ImageLoader.loadBookCover(view: ImageView, book: Book) {
    val fallback = lazy { BookCoverDrawable(view.context, book.title, book.author) }
    load(view, book.cover) { result ->
        // Only a failed load shows the fallback, and the lazy fallback is built only then.
        if (result is ImageLoader.LoadResult.Failed) {
            view.setImageDrawable(fallback.value)
        }
    }
}

// ── 发帖 ────────────────────────────────────────────────

private val STYLE_TAGS = Regex("""\[/?(?:b|i|u|s|color|size|font|align|quote|code|url)(?:=[^\]\r\n]*)?]""", RegexOption.IGNORE_CASE)

/** 去掉只管样式的 BBCode 后没有可见内容（附件、图片标签算内容）。 */
fun isPostBodyBlank(message: String): Boolean = message.replace(STYLE_TAGS, "").isBlank()

/** 正文里没出现的附件补成标签接在末尾（图片用 attachimg）。 */
fun composeAttachments(message: String, attachments: List<EditorAttachment>): String {
    // Checking missing as well stops a repeated aid from being appended twice; either tag form
    // already in the body counts, so an image whose body holds [attach]7[/attach] gets nothing
    // added.
    var missing = ""
    for (attachment in attachments) {
        val tags = listOf("[attach]${attachment.aid}[/attach]", "[attachimg]${attachment.aid}[/attachimg]")
        if (tags.none { message.contains(it) || missing.contains(it) }) {
            missing += if (attachment.isImage) tags[1] else tags[0]
        }
    }
    return message + missing
}

// ── 下载 ────────────────────────────────────────────────

/** 扩展名对应的 MIME 类型；认不出（含空扩展名）时为 application/octet-stream。 */
fun mimeOf(ext: String): String =
    MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.lowercase(Locale.ROOT)) ?: "application/octet-stream"

/** 存进系统媒体库。 */
fun save(context: Context, collection: MediaSaver.Collection, displayName: String, mime: String, source: File): MediaSaver.Result =
    MediaSaver.save(context, collection, displayName, mime, source)

private val ARCHIVE_EXTENSIONS = setOf("zip", "rar", "7z", "tar", "gz", "bz2", "xz", "tgz")

/**
 * Only the text after the last dot is compared, so "a.tar.gz" matches by "gz" and a name without a
 * dot is OTHER.
 */
fun kind(filename: String): DownloadKind =
    if (filename.substringAfterLast('.', "").lowercase(Locale.ROOT) in ARCHIVE_EXTENSIONS) DownloadKind.ARCHIVE else DownloadKind.OTHER

// ── 编辑 ────────────────────────────────────────────────

/** 根视图内边距 = 初始值 + 系统栏；[applyIme] 时底部取系统栏与键盘中较高者。 */
fun applyInsets(
    initialBottom: Int,
    root: View,
    initialLeft: Int,
    initialTop: Int,
    initialRight: Int,
    insets: WindowInsetsCompat,
    applyIme: Boolean,
) {
    val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
    // With applyIme the keyboard height replaces the bar height rather than adding to it, e.g.
    // bars 48 and keyboard 800 give 800 plus initialBottom.
    val bottom = if (applyIme) maxOf(bars.bottom, insets.getInsets(WindowInsetsCompat.Type.ime()).bottom) else bars.bottom
    root.setPadding(initialLeft + bars.left, initialTop + bars.top, initialRight + bars.right, initialBottom + bottom)
}

/** 与 [replacement] 相比不同的那一段（去掉共同的前缀和后缀）。 */
fun CharSequence.between(replacement: String): EditorTextChange {
    val common = minOf(length, replacement.length)
    var start = 0
    while (start < common && this[start] == replacement[start]) start++
    var end = 0
    // Capping the suffix at common - start keeps it from reusing prefix characters: "aa" to "aaa"
    // gives start 2, 0 old characters and "a", and "abc" to "aXc" gives start 1, 1 old character
    // and "X".
    while (end < common - start && this[length - 1 - end] == replacement[replacement.length - 1 - end]) end++
    return EditorTextChange(start, length - start - end, replacement.substring(start, replacement.length - end))
}
