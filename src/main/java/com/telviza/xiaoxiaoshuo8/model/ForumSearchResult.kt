/*
 * Immutable search hit holding the thread tid, subject, author, forum name and time text.
 */
package com.telviza.xiaoxiaoshuo8.model

data class ForumSearchResult(
    val tid: String,
    val subject: String,
    val author: String,
    val forumName: String,
    val timeText: String
)
