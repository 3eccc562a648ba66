package com.telviza.xiaoxiaoshuo8.data

/**
 * Holds conversations together with the readVersion they were built against. Entries in
 * conversations may be null.
 */
private data class PmListSnapshot(
    val observed: Any,
    val conversations: ArrayList<PmConversation?>,
    val readVersion: Long
)
