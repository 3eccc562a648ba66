/*
 * One notification to display, belonging to ownerUid: a notice carries noticeId and thread or post
 * targets, and a private message carries targetUid and targetName.
 */
package com.telviza.xiaoxiaoshuo8.data.notification

data class MessageNotificationEvent(
    val type: MessageNotificationType,
    val key: String,
    val body: String,
    val ownerUid: String,
    val noticeId: String? = null,
    val targetTid: String? = null,
    val targetPid: String? = null,
    val targetSubject: String = "",
    val targetUid: String? = null,
    val targetName: String = "",
)
