/*
 * Holds the comment composer's target, draft text, visibility and submit phase.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

data class CommentState(
    val target: CommentTarget? = null,
    val draft: String = "",
    val open: Boolean = false,
    val phase: CommentPhase = CommentPhase.Idle,
)
