/*
 * One forum comment with its author, avatar, time text and message.
 */
package com.telviza.xiaoxiaoshuo8.model

data class ForumComment(
    val id: String,
    val author: String,
    val authorId: String,
    val avatar: String,
    val timeText: String,
    val message: String,
)
