package com.telviza.xiaoxiaoshuo8.model

/** 正文解析结果。 */
data class ChapterContent(
    val title: String,
    val paragraphs: List<String>,
    val prevUrl: String?,
    val nextUrl: String?,
    val fromCache: Boolean,
)
