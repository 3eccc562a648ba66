package com.telviza.xiaoxiaoshuo8.core

/**
 * Discuz 对操作结果返回的消息：消息代码与消息正文。
 */
data class DiscuzMessage(val code: String, val text: String)
