package com.telviza.xiaoxiaoshuo8.model

/**
 * Threads reuse ForumThread; page and totalPages have no enforced bounds.
 */
data class ThreadListPage(
    val forumId: String,
    val forumName: String,
    val threads: List<ForumThread>,
    val page: Int,
    val totalPages: Int,
)
