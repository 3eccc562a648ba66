package com.telviza.xiaoxiaoshuo8.data.notification

import com.telviza.xiaoxiaoshuo8.data.PmListSnapshot
import com.telviza.xiaoxiaoshuo8.model.ForumNotice

/**
 * Data class: two cursors with equal flag, sets and maps compare equal.
 */
data class MessageNotificationCursor(
    val initialized: Boolean,
    val noticeIds: Set<String>,
    val conversationPmids: Map<String, String>,
) {
    /**
     * Events for what is new against this cursor, and the cursor to store next. A failed side adds
     * nothing and leaves its part of the cursor as it was; both failing rethrows the notice failure.
     * The first run only records what exists, so old messages do not notify.
     */
    fun advance(
        uid: String,
        notices: Result<List<ForumNotice>>,
        conversations: Result<PmListSnapshot>,
    ): Pair<List<MessageNotificationEvent>, MessageNotificationCursor> {
        if (notices.isFailure && conversations.isFailure) throw notices.exceptionOrNull()!!
        val snapshot = MessageNotificationSnapshot(
            uid,
            ArrayList(notices.getOrDefault(emptyList())),
            conversations.getOrNull()?.conversations?.filterNotNull().orEmpty(),
        )
        val (events, next) = MessageNotificationDelta.calculate(snapshot, this)
        if (initialized) return events to next
        return emptyList<MessageNotificationEvent>() to next.copy(initialized = notices.isSuccess && conversations.isSuccess)
    }
}
