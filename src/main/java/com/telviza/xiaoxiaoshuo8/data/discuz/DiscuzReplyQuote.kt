/*
 * Holds the Discuz quote fields for replying to one post, and checks that they match the expected
 * thread and post before use.
 */
package com.telviza.xiaoxiaoshuo8.data.discuz

import com.telviza.xiaoxiaoshuo8.ui.base.positiveId

data class DiscuzReplyQuote(
    val tid: String,
    val pid: String,
    val fields: LinkedHashMap<String, String>
) {
    fun isValidFor(threadId: String, postId: String): Boolean {
        if (tid != threadId || pid != postId || !tid.positiveId() || !pid.positiveId()) {
            return false
        }
        // The key set must equal FIELD_NAMES exactly, with no extra or missing keys and order
        // ignored. Both reppid and reppost must equal pid.
        if (fields.keys != FIELD_NAMES || fields["reppid"] != pid || fields["reppost"] != pid) {
            return false
        }
        if (fields["noticeauthor"].isNullOrBlank()) return false
        val excerpt = fields["noticetrimstr"].orEmpty().trim()
        return excerpt.startsWith("[quote]", ignoreCase = true) && excerpt.endsWith(
            "[/quote]",
            ignoreCase = true
        )
    }

    companion object {
        val FIELD_NAMES = setOf(
            "noticetrimstr",
            "noticeauthor",
            "noticeauthormsg",
            "reppid",
            "reppost"
        )
    }
}
