package com.telviza.xiaoxiaoshuo8.ui.forum

import com.telviza.xiaoxiaoshuo8.core.AppError

/**
 * Failed carries the AppError that put the comment flow into failure.
 */
sealed interface CommentPhase {
    data class Failed(val error: AppError) : CommentPhase
}
