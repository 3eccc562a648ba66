/*
 * Carries what a quick reply needs to quote a post: author, ids, the content in several forms and
 * an optional server-built quote.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import com.telviza.xiaoxiaoshuo8.data.discuz.DiscuzReplyQuote

data class QuickQuote(
    val author: String,
    val pid: String,
    val floor: String,
    val messageHtml: String = "",
    val bbcode: String = "",
    val plainPreview: String? = null,
    val avatar: String,
    val authorMessage: String = "",
    val serverQuote: DiscuzReplyQuote? = null
)
