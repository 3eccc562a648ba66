package com.telviza.xiaoxiaoshuo8.model

/** 论坛公告；只保存标题、跳转地址和日期。 */
data class ForumAnnouncement(
    val title: String,
    val url: String,
    val date: String,
)
