/*
 * Summarizes one private-message conversation; lastMessageAtMillis and messageCount are nullable,
 * so callers must handle an unknown time or count.
 */
package com.telviza.xiaoxiaoshuo8.model

data class PmConversation(
    val plid: String,
    val toUid: String,
    val toUsername: String,
    val avatar: String,
    val lastMessage: String,
    val timeText: String,
    val isUnread: Boolean,
    val lastPmid: String,
    val lastMessageAtMillis: Long?,
    val messageCount: Int?,
)
