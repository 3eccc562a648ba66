package com.telviza.xiaoxiaoshuo8.data.notification

/**
 * Data class: two cursors with equal flag, sets and maps compare equal.
 */
data class MessageNotificationCursor(
    val initialized: Boolean,
    val noticeIds: Set<Any>,
    val conversationPmids: Map<Any, Any?>,
)
