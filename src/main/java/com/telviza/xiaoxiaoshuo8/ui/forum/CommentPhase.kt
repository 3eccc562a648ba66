package com.telviza.xiaoxiaoshuo8.ui.forum

import com.telviza.xiaoxiaoshuo8.core.AppError

/**
 * Failed carries the AppError that put the comment flow into failure.
 */
sealed interface CommentPhase {
    object Idle : CommentPhase
    object Submitting : CommentPhase
    /** A submit was interrupted, so whether the comment was posted is unknown. */
    object Uncertain : CommentPhase
    data class Failed(val error: AppError) : CommentPhase
}
