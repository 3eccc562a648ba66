/*
 * Carries the outcome of a shelf update check: either its result or the AppError it failed with.
 */
package com.telviza.xiaoxiaoshuo8.ui.shelf

import com.telviza.xiaoxiaoshuo8.core.AppError
import com.telviza.xiaoxiaoshuo8.data.ShelfUpdateResult

/** 书架更新检查事件。 */
sealed interface ShelfEvent {
    data class UpdateResult(val result: ShelfUpdateResult) : ShelfEvent
    data class Failed(val error: AppError) : ShelfEvent
}
