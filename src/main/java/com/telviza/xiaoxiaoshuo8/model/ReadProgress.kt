/*
 * Records a reading position by chapter url, index and ratio, plus its update time.
 */
package com.telviza.xiaoxiaoshuo8.model

data class ReadProgress(
    val chapterUrl: String,
    val chapterTitle: String,
    val chapterIndex: Int,
    val ratio: Float,
    val updatedAt: Long,
    val bookTitle: String,
    val chapterCount: Int,
)
