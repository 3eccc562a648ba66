/*
 * One-shot thread screen events: a string-resource message or an AppError failure.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import com.telviza.xiaoxiaoshuo8.core.AppError

sealed interface ThreadEvent {
    data class Message(val resId: Int) : ThreadEvent
    data class Failed(val error: AppError) : ThreadEvent
}
