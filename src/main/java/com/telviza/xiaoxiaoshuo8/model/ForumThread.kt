/*
 * Immutable thread list entry with reply and view counts, sticky and attachment flags, a summary,
 * and recent reply strings.
 */
package com.telviza.xiaoxiaoshuo8.model

data class ForumThread(
    val tid: String,
    val subject: String,
    val author: String,
    val authorId: String,
    val replies: Int,
    val views: Int,
    val isSticky: Boolean,
    val hasAttachment: Boolean,
    val summary: String,
    val recentReplies: List<String>
)
