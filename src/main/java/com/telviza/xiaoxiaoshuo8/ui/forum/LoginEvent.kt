package com.telviza.xiaoxiaoshuo8.ui.forum

import com.telviza.xiaoxiaoshuo8.core.AppError

/**
 * Outcome of a login attempt; only Failed carries an AppError.
 */
sealed interface LoginEvent {
    object Success : LoginEvent
    /** The server answered, but the session is still a guest one (wrong password, captcha or answer). */
    object NotLoggedIn : LoginEvent
    data class Failed(val error: AppError) : LoginEvent
}
