package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.core.AppError

/** Search-frequency cooldown. */
class ForumSearchCooldown {
    /** A cooldown window lasting until [untilMillis], with the error to report while it is active. */
    data class Window(val untilMillis: Long, val error: AppError.SearchCooldown)
}
