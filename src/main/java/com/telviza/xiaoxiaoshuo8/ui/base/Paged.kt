package com.telviza.xiaoxiaoshuo8.ui.base

/** One page of data with its page number and the total page count. */
data class Paged<T>(
    val items: List<T>,
    val page: Int,
    val totalPages: Int,
)
