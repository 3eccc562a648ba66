package com.telviza.xiaoxiaoshuo8.model

/**
 * Threads reuse SearchResult; page and totalPages have no enforced bounds.
 */
data class ThreadListPage(
    val forumId: String,
    val forumName: String,
    val threads: List<SearchResult>,
    val page: Int,
    val totalPages: Int,
)
