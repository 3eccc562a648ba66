/*
 * Deleted carries no data; Failed carries the AppError that the screen turns into text.
 */
package com.telviza.xiaoxiaoshuo8.ui.book

import com.telviza.xiaoxiaoshuo8.core.AppError

/** 离线书籍页的一次性事件：删除完成或失败。 */
sealed interface OfflineBooksEvent {
    data object Deleted : OfflineBooksEvent
    data class Failed(val error: AppError) : OfflineBooksEvent
}
