/*
 * Carries updated, checked and failed counts, plus the first error or null.
 */
package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.core.AppError

data class ShelfUpdateResult(
    val updatedCount: Int,
    val checkedCount: Int,
    val failedCount: Int,
    val firstError: AppError?,
)
