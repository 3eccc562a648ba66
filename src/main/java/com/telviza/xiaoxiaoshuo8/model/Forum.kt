package com.telviza.xiaoxiaoshuo8.model

/** Discuz 论坛版块。 */
data class Forum(
    val fid: String,
    val name: String,
    val threadCount: Int,
    val description: String,
)
