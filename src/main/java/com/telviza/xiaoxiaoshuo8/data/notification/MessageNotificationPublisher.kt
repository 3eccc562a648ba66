/*
 * Turns message events into system notifications on a dedicated messages channel, which is created
 * on Android O and later. `publish` checks `isEnabled`, then posts one notification per event.
 * With two or more events it also posts an inbox-style summary that carries the group's alert.
 * Each notification opens a back stack that places the main forum screen under the event's target
 * screen. `publish` and `cancelAll` are synchronized, so batches from different threads do not
 * interleave.
 */
package com.telviza.xiaoxiaoshuo8.data.notification

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.ui.MainActivity
import com.telviza.xiaoxiaoshuo8.ui.base.legacyAlert
import com.telviza.xiaoxiaoshuo8.ui.forum.ForumListActivity
import com.telviza.xiaoxiaoshuo8.ui.forum.PmDetailActivity
import com.telviza.xiaoxiaoshuo8.ui.forum.ThreadActivity
import kotlin.math.abs

class MessageNotificationPublisher(
    context: Context,
    private val canPublish: () -> Boolean
) {
    private val appContext = context.applicationContext
    private val manager = NotificationManagerCompat.from(appContext)
    private val notifications = NotificationPublisher(appContext, NotificationScope.Messages)

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel(
                MESSAGE_CHANNEL_ID,
                appContext.getString(R.string.notification_channel_messages),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = appContext.getString(R.string.notification_channel_messages_desc)
            }.also {
                appContext.getSystemService(NotificationManager::class.java)
                    ?.createNotificationChannel(it)
            }
        }
    }

    @Suppress("DEPRECATION")
    @SuppressLint("MissingPermission")
    @Synchronized
    fun publish(events: List<MessageNotificationEvent>): Boolean {
        // A disabled publisher reports failure, while an empty batch counts as success because
        // there is nothing to post.
        if (!isEnabled) return false
        if (events.isEmpty()) return true
        // Any exception thrown while building or posting, including the `requireNotNull` in
        // `pendingIntent`, makes the call return false instead of propagating.
        return runCatching {
            // Grouping starts at two events, so a single event is posted alone and alerts on its
            // own.
            val grouped = events.size > 1
            notifications.prepareChildren(events, MESSAGE_SUMMARY_NOTIFICATION_ID) { notificationId(it) }
                .also { if (grouped) publishSummary(events) }
                .forEach { publishOne(it, grouped) }
            true
        }.getOrDefault(false)
    }

    // Positive id derived from the event key that never collides with the summary id.
    private fun notificationId(event: MessageNotificationEvent): Int {
        val hash = event.key.hashCode()
        // `abs(Int.MIN_VALUE)` overflows and stays negative, so that hash is mapped to 1. Other
        // examples: hash -5 gives 5, hash 0 gives 1, and a hash of 5325401 becomes 5325402 to
        // avoid the summary id.
        var id = if (hash == Int.MIN_VALUE) 1 else abs(hash)
        if (id < 1) id = 1
        if (id == MESSAGE_SUMMARY_NOTIFICATION_ID) id = MESSAGE_SUMMARY_NOTIFICATION_ID + 1
        return id
    }

    private fun publishOne(event: MessageNotificationEvent, grouped: Boolean) {
        // The same id is also used as the PendingIntent request code, so each notification keeps
        // its own intent instead of `FLAG_UPDATE_CURRENT` overwriting a shared one.
        val id = notificationId(event)
        val title = titleOf(event)
        val body = event.body.ifBlank { appContext.getString(R.string.notification_pm_empty) }
        // A private message with a sender uid opens that conversation, and a notice with a thread
        // id opens the thread. Anything else falls back to the notification center list.
        val targetIntent = when {
            event.type == MessageNotificationType.PrivateMessage && !event.targetUid.isNullOrBlank() ->
                PmDetailActivity.intent(appContext, event.targetUid, event.targetName)
            event.type == MessageNotificationType.Notice && !event.targetTid.isNullOrBlank() ->
                ThreadActivity.intent(
                    appContext,
                    event.targetTid,
                    event.targetSubject.ifBlank { titleOf(event) },
                    event.targetPid.orEmpty(),
                    event.ownerUid,
                    event.noticeId
                )
            else -> ForumListActivity.notificationCenterIntent(appContext)
        }
        val builder = NotificationCompat.Builder(appContext, MESSAGE_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body.lineSequence().firstOrNull().orEmpty())
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pendingIntent(targetIntent, id))
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .legacyAlert(!grouped)
        if (grouped) {
            // Grouped children defer alerting to the summary, so a batch sounds once and not once
            // per message.
            builder.setGroup(MESSAGE_GROUP_KEY)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
        }
        notifications.notify(id, builder.build())
    }

    private fun publishSummary(events: List<MessageNotificationEvent>) {
        val noticeCount = events.count { it.type == MessageNotificationType.Notice }
        // `titleOf` handles exactly these two types, so every event that is not a Notice is
        // counted as a private message. For example, three events with one notice give one notice
        // and two messages.
        val pmCount = events.size - noticeCount
        val title = appContext.getString(R.string.notification_messages_summary, events.size)
        // A part is added only when its count is above zero, so a batch with no notices shows only
        // the message count, with no separator.
        val summary = buildList {
            if (noticeCount > 0) add(appContext.getString(R.string.notification_notices_count, noticeCount))
            if (pmCount > 0) add(appContext.getString(R.string.notification_pms_count, pmCount))
        }.joinToString(appContext.getString(R.string.notification_summary_separator))
        val style = NotificationCompat.InboxStyle()
            .setBigContentTitle(title)
            .setSummaryText(summary)
        // The inbox lists at most the first five events; the title still shows the full count.
        events.take(5).forEach { event ->
            val eventTitle = titleOf(event)
            val preview = event.body.ifBlank { appContext.getString(R.string.notification_pm_empty) }
                .lineSequence().firstOrNull().orEmpty()
            style.addLine(appContext.getString(R.string.notification_summary_line, eventTitle, preview))
        }

        val builder = NotificationCompat.Builder(appContext, MESSAGE_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(summary)
            .setStyle(style)
            .setContentIntent(
                pendingIntent(
                    ForumListActivity.notificationCenterIntent(appContext),
                    MESSAGE_SUMMARY_NOTIFICATION_ID
                )
            )
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setGroup(MESSAGE_GROUP_KEY)
            .setGroupSummary(true)
            .legacyAlert(true)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
        notifications.notify(
            MESSAGE_SUMMARY_NOTIFICATION_ID,
            builder.build()
        )
    }

    private fun titleOf(event: MessageNotificationEvent): String = when (event.type) {
        MessageNotificationType.Notice ->
            event.targetSubject.ifBlank { appContext.getString(R.string.notification_notice_title) }
        MessageNotificationType.PrivateMessage ->
            appContext.getString(
                R.string.notification_pm_title,
                event.targetName.ifBlank { appContext.getString(R.string.notification_pm_unknown_sender) }
            )
    }

    /**
     * The forum main screen is placed beneath the target, so pressing back from the opened screen
     * lands in the forum. `CLEAR_TOP` with `SINGLE_TOP` reuses the target activity if it is
     * already on top.
     */
    private fun pendingIntent(targetIntent: Intent, requestCode: Int): PendingIntent {
        val forumIntent = MainActivity.intent(appContext, "forum")
        return requireNotNull(
            TaskStackBuilder.create(appContext)
                .addNextIntent(forumIntent)
                .addNextIntent(targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                .getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        )
    }

    @SuppressLint("MissingPermission")
    @Synchronized
    fun cancelAll() = notifications.cancelAll()

    /**
     * If the channel cannot be found, its importance reads as unspecified, which still counts as
     * enabled. Only a channel set to none by the user blocks publishing. Before Android O, the
     * app-wide switch and `canPublish` decide on their own.
     */
    val isEnabled: Boolean
        get() = canPublish() &&
            manager.areNotificationsEnabled() &&
            (
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                    (appContext.getSystemService(NotificationManager::class.java)
                        ?.getNotificationChannel(MESSAGE_CHANNEL_ID)
                        ?.importance
                        ?: NotificationManager.IMPORTANCE_UNSPECIFIED) != NotificationManager.IMPORTANCE_NONE
                )

    companion object {
        const val MESSAGE_CHANNEL_ID = "community_messages"
        private const val MESSAGE_GROUP_KEY = "community_message_updates"
        // Reserved for the summary; `notificationId` never returns it for a single event.
        private const val MESSAGE_SUMMARY_NOTIFICATION_ID = 5325401
    }
}
