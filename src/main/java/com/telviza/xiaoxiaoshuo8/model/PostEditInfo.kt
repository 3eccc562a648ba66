/*
 * Pairs an author name with a time string for a post edit.
 */
package com.telviza.xiaoxiaoshuo8.model

data class PostEditInfo(
    val author: String,
    val timeText: String,
)
