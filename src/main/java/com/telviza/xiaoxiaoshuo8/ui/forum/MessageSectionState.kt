/*
 * Immutable snapshot of one message section for the UI; defaults describe an empty section still
 * loading, with no error.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import com.telviza.xiaoxiaoshuo8.core.AppError

internal data class MessageSectionState(
    val rows: List<ForumListRow> = emptyList(),
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val loaded: Boolean = false,
    val hasMore: Boolean = false,
    val expanded: Boolean = false,
    val unreadCount: Int = 0,
    val error: AppError? = null,
)
