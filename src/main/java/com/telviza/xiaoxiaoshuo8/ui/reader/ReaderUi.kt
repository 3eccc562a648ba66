package com.telviza.xiaoxiaoshuo8.ui.reader

import com.telviza.xiaoxiaoshuo8.core.AppError
import com.telviza.xiaoxiaoshuo8.data.local.PageTurnMode

/** 阅读页所需的全部不可变状态，包含当前 / 前 / 后页。 */
data class ReaderUi(
    val chapterUrl: String,
    val chapterTitle: String,
    val page: ReaderPage?,
    val prevPage: ReaderPage?,
    val nextPage: ReaderPage?,
    val footer: String,
    val loading: Boolean,
    val error: AppError?,
    val paragraphs: List<String>,
    val mode: PageTurnMode,
    val ratio: Float,
    val positionVersion: Long,
)
