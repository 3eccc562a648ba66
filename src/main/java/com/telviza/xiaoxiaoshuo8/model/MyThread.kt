/*
 * Holds one thread summary; favoriteId and preview default to empty strings and lastReplyPid to
 * zero.
 */
package com.telviza.xiaoxiaoshuo8.model

data class MyThread(
    val tid: String,
    val subject: String,
    val forumName: String,
    val timeText: String,
    val replies: Int,
    val favoriteId: String = "",
    val preview: String = "",
    val lastReplyPid: Long = 0L,
)
