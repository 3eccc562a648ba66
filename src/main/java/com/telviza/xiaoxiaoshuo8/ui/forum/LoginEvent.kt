package com.telviza.xiaoxiaoshuo8.ui.forum

import com.telviza.xiaoxiaoshuo8.core.AppError

/**
 * Outcome of a login attempt; only Failed carries an AppError.
 */
sealed interface LoginEvent {
    object Success : LoginEvent
    data class Failed(val error: AppError) : LoginEvent
}
