package com.telviza.xiaoxiaoshuo8.data.local

import com.telviza.xiaoxiaoshuo8.model.PmMessage

/** 展示层需要重建会话所几页记录的最小必要信息。 */
data class PmHistorySnapshot(
    val messages: List<PmMessage>,
    val total: Int,
    val perPage: Int,
    val hasOlder: Boolean,
)
