/*
 * One forum attachment: id, file name, image flag, size and link.
 */
package com.telviza.xiaoxiaoshuo8.model

data class ForumAttachment(
    val aid: String,
    val filename: String,
    val extension: String,
    val isImage: Boolean,
    val size: Long,
    val url: String,
)
