package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.core.AppError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Search-frequency cooldown. */
class ForumSearchCooldown {
    /** A cooldown window lasting until [untilMillis], with the error to report while it is active. */
    data class Window(val untilMillis: Long, val error: AppError.SearchCooldown)

    private val _options = MutableStateFlow<Window?>(null)
    /** The current window; a new value restarts the countdown shown by the search screen. */
    val options: StateFlow<Window?> = _options.asStateFlow()

    fun record(error: AppError.SearchCooldown) {
        _options.value = Window(System.currentTimeMillis() + (error.retryAfterSeconds ?: 0) * 1000L, error)
    }

    fun clear() {
        _options.value = null
    }

    /** Whole seconds left, rounded up; 0 when no window is active. */
    fun remainingSeconds(): Int {
        val left = (_options.value?.untilMillis ?: return 0) - System.currentTimeMillis()
        return if (left <= 0) 0 else ((left + 999) / 1000).toInt()
    }
}
