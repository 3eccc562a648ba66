/*
 * Value holding one quoted post for a reply draft, with an optional DiscuzReplyQuote attached.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum.editor

import com.telviza.xiaoxiaoshuo8.data.discuz.DiscuzReplyQuote

data class DraftQuote(
    val bbcode: String,
    val author: String,
    val preview: String,
    val pid: String,
    val floor: String,
    val avatar: String,
    val serverQuote: DiscuzReplyQuote?,
)
