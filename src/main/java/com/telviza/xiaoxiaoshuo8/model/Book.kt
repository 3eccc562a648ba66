package com.telviza.xiaoxiaoshuo8.model

/** 书城列表中的一本书。 */
data class Book(
    val url: String,
    val title: String,
    val author: String = "",
    val cover: String,
    val intro: String = "",
    val latestChapter: String = "",
    val latestTime: String = "",
    val status: String = "",
    val wordCount: String = "",
    /** 列表行缺少完整元数据，需打开详情补全。 */
    val isSparse: Boolean = false,
)
