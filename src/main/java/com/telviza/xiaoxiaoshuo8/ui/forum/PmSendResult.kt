package com.telviza.xiaoxiaoshuo8.ui.forum

import com.telviza.xiaoxiaoshuo8.core.AppError

/** Outcome of sending a private message; Sent carries the text that was sent. */
sealed interface PmSendResult {
    data class Sent(val message: String) : PmSendResult
    data class Failed(val error: AppError) : PmSendResult
}
