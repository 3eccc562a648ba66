/*
 * Immutable notice record with display text and time, author, optional tid and pid targets, an
 * unread flag, and readOwnerUid and readSessionVersion values.
 */
package com.telviza.xiaoxiaoshuo8.model

data class ForumNotice(
    val id: String,
    val text: String,
    val timeText: String,
    val subject: String,
    val authorName: String,
    val avatar: String,
    val targetTid: String?,
    val targetPid: String?,
    val isUnread: Boolean,
    val readOwnerUid: String,
    val readSessionVersion: Long
)
