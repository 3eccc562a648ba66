package com.telviza.xiaoxiaoshuo8.model

/** Three counters for a profile. */
data class ForumProfileStats(
    val threads: Int,
    val posts: Int,
    val favorites: Int,
)
