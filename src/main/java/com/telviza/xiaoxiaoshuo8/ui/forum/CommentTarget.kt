/*
 * Identifies the post a comment replies to by pid, author and floor.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

data class CommentTarget(
    val pid: String,
    val author: String,
    val floor: String,
)
