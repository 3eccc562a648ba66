package com.telviza.xiaoxiaoshuo8.ui.shelf

/** 书架头部：书的数量、有更新的数量，以及是否只看有更新的书。 */
data class ShelfOverview(
    val bookCount: Int,
    val updateCount: Int,
    val onlyUpdates: Boolean,
)
