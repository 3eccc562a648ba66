/*
 * Turns editor errors into user text and builds image codes. editorText looks up a site error's
 * message code in a fixed table of string resources, and falls back to the generic toText for
 * other errors and unknown codes. networkCode checks an image address and wraps it in [img] tags.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.content.Context
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.core.AppError
import com.telviza.xiaoxiaoshuo8.ui.base.toText
import java.net.URI

fun AppError.editorText(context: Context): String {
    // Only AppError.Site messages are looked up; any other error type gives a null code and goes
    // straight to toText.
    val code = (this as? AppError.Site)?.message
    code?.let {
        // Several codes share one resource; for example, upload_error_3, upload_error_5 and
        // upload_too_large all give the too-large text.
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
        // An unmatched code leaves resource null, so the toText fallback below still runs.
        resource?.let { return context.getString(it) }
    }
    return toText(context)
}


/** 把图片地址包成 `[img]` 代码；地址不合格时返回 null。 */
fun networkCode(url: String): String? {
    // 前后空白先剥掉；中间的控制字符照样拦。
    val trimmed = url.trim()
    // Reject control characters and brackets.
    if (trimmed.any { it.isISOControl() || it == '[' || it == ']' }) return null
    // java.net.URI throws on malformed input such as an inner space; runCatching turns that into
    // null, which rejects the address.
    val parsed = runCatching { URI(trimmed) }.getOrNull()
    if (parsed == null || parsed.scheme?.lowercase() !in setOf("http", "https") ||
        parsed.host.isNullOrBlank() || parsed.userInfo != null) return null
    // Use the ASCII form of the parsed URI, not the raw input.
    return "[img]${parsed.toASCIIString()}[/img]"
}
