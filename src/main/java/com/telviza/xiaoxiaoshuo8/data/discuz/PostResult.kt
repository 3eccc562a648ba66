package com.telviza.xiaoxiaoshuo8.data.discuz

/** The post a submission created or edited; [moderated] when it awaits review. */
data class PostResult(
    val tid: String,
    val pid: String,
    val moderated: Boolean,
    val formhash: String,
)
