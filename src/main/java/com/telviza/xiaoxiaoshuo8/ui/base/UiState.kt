/*
 * Screen state for generic data: Loading, Content with an optional refreshing flag, Empty with an
 * optional message, or Error carrying an AppError.
 */
package com.telviza.xiaoxiaoshuo8.ui.base

import com.telviza.xiaoxiaoshuo8.core.AppError

sealed interface UiState<out T> {
    object Loading : UiState<Nothing>
    data class Content<out T>(val data: T, val refreshing: Boolean = false) : UiState<T>
    data class Empty(val message: String? = null) : UiState<Nothing>
    data class Error(val error: AppError) : UiState<Nothing>

    /**
     * Gives the data only for Content and null for every other state.
     */
    @Suppress("UNCHECKED_CAST")
    val contentOrNull: T?
        get() = (this as? Content<T>)?.data
}
