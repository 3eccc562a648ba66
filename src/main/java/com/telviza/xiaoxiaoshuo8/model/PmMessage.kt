/*
 * Holds one private message; isMine marks it as sent by the user, and sentAtMillis may be null.
 */
package com.telviza.xiaoxiaoshuo8.model

data class PmMessage(
    val pmid: String,
    val fromUid: String,
    val fromUsername: String,
    val message: String,
    val timeText: String,
    val isMine: Boolean,
    val sentAtMillis: Long?,
)
