/*
 * Holds an untyped observed value, a list of possibly null PmConversation entries and a Long
 * readVersion together.
 */
package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.model.PmConversation

data class PmListSnapshot(
    val observed: Any,
    val conversations: ArrayList<PmConversation?>,
    val readVersion: Long
)
