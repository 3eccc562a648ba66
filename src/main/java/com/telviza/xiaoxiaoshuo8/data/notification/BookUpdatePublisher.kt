/*
 * Posts shelf-update notifications about books with new chapters, on a channel the constructor
 * registers on Android O and later. publish first checks isEnabled, which needs the canPublish
 * callback, app-level notification permission and a channel not set to none. It then posts one
 * notification per event under an id derived from the book URL. When a batch holds several events,
 * a group summary goes out before the children and only the summary alerts. publish and cancelAll
 * are synchronized on the instance, so a batch and a cancel do not run at once.
 */
package com.telviza.xiaoxiaoshuo8.data.notification

import android.annotation.SuppressLint
import android.app.Notification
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
import com.telviza.xiaoxiaoshuo8.ui.book.BookDetailActivity
import kotlin.math.abs

class BookUpdatePublisher(
    context: Context,
    private val canPublish: () -> Boolean,
) {
    /**
     * Builders, resources, intents and system services below all use the application context, not
     * the caller's.
     */
    private val appContext = context.applicationContext
    private val manager = NotificationManagerCompat.from(appContext)
    private val notifications = NotificationPublisher(appContext, NotificationScope.BookUpdates)

    init {
        // Channels exist only from Android O; re-creating an existing channel id updates its name
        // and description but keeps the user's importance setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                BOOK_UPDATES_CHANNEL_ID,
                appContext.getString(R.string.notification_channel_book_updates),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = appContext.getString(R.string.notification_channel_book_updates_desc)
                setShowBadge(true)
                // Private visibility hides the update text on a secure lock screen.
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }

            appContext.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
    }

    fun isEnabled(): Boolean {
        return canPublish() && manager.areNotificationsEnabled() && notificationChannelEnabled()
    }

    @Synchronized
    fun cancelAll() {
        notifications.cancelAll()
    }

    /** 发布一批书架更新；多于一本时加一条汇总。未启用时返回 false，空批次算成功。 */
    @SuppressLint("MissingPermission")
    @Synchronized
    fun publish(events: List<BookUpdateEvent>): Boolean {
        // Checked before the empty test, so a disabled publisher reports false even for an empty
        // batch.
        if (!isEnabled()) return false
        if (events.isEmpty()) return true
        // Any exception while building or posting turns into false; notifications already posted
        // in the batch stay up.
        return runCatching {
            val grouped = events.size > 1
            // Posting the summary inside also, before forEach, puts the group summary up before
            // any child. A single event is posted standalone, ungrouped, with its own alert.
            notifications.prepareChildren(events, SUMMARY_NOTIFICATION_ID) { notificationId(it) }
                .also { if (grouped) publishSummary(events) }
                .forEach { publishOne(it, grouped) }
            true
        }.getOrDefault(false)
    }

    fun publishOne(event: BookUpdateEvent, grouped: Boolean) {
        val notificationId = notificationId(event)
        val notification = NotificationCompat.Builder(appContext, BOOK_UPDATES_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title(event))
            .setContentText(body(event))
            .setStyle(NotificationCompat.BigTextStyle().bigText(body(event)))
            .setContentIntent(
                pendingIntent(
                    intent = BookDetailActivity.intent(appContext, event.bookUrl, title(event)),
                    requestCode = notificationId,
                ),
            )
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .apply {
                // Only standalone notifications pass true; grouped children rely on the summary,
                // since GROUP_ALERT_SUMMARY silences children in the group.
                legacyAlert(!grouped)
                if (grouped) {
                    setGroup(BOOK_UPDATES_GROUP_KEY)
                    setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
                }
            }
            .build()

        // The id depends only on the book URL, so a new update for the same book replaces its
        // earlier notification.
        notifications.notify(notificationId, notification)
    }

    fun publishSummary(events: List<BookUpdateEvent>) {
        val summaryTitle = appContext.getString(R.string.notification_book_updates_summary, events.size)
        val inboxStyle = NotificationCompat.InboxStyle().setBigContentTitle(summaryTitle)
        // At most five books are listed in the expanded summary, e.g. a batch of 8 shows 5 lines
        // while the title still counts 8.
        events.take(5).forEach { event ->
            appContext.getString(R.string.notification_summary_line, title(event), body(event))
                ?.let(inboxStyle::addLine)
        }

        val notification = NotificationCompat.Builder(appContext, BOOK_UPDATES_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(summaryTitle)
            .setContentText(events.take(5).joinToString { title(it) })
            .setStyle(inboxStyle)
            .setContentIntent(
                pendingIntent(
                    intent = MainActivity.intent(appContext, "shelf"),
                    requestCode = SUMMARY_NOTIFICATION_ID,
                ),
            )
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setGroup(BOOK_UPDATES_GROUP_KEY)
            .setGroupSummary(true)
            .apply { legacyAlert(true) }
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
            .build()

        // Posted under the fixed summary id, so each new batch's summary replaces the previous
        // one.
        notifications.notify(SUMMARY_NOTIFICATION_ID, notification)
    }

    fun body(event: BookUpdateEvent): String {
        return if (event.latestChapterTitle.isBlank()) {
            appContext.getString(R.string.notification_book_update_generic)
        } else {
            appContext.getString(R.string.notification_book_update_new_chapter, event.latestChapterTitle)
        }
    }

    fun title(event: BookUpdateEvent): String {
        return event.title.ifBlank {
            appContext.getString(R.string.notification_book_update_unknown_book)
        }
    }

    // Spreads books over a fixed id range; abs(Int.MIN_VALUE) stays negative, so it maps to 0.
    private fun notificationId(event: BookUpdateEvent): Int {
        val hash = event.bookUrl.hashCode()
        val positiveHash = if (hash == Int.MIN_VALUE) 0 else abs(hash)
        // Example: a hash of -7 gives 7 % 268,369,920 + 1,073,741,824 = 1,073,741,831. The highest
        // possible id is 1,342,111,743, which stays below the summary id.
        return positiveHash % INDIVIDUAL_NOTIFICATION_ID_RANGE_SIZE + INDIVIDUAL_NOTIFICATION_ID_RANGE_START
    }

    private fun notificationChannelEnabled(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        // A missing manager or channel counts as enabled; only a channel the user set to
        // IMPORTANCE_NONE blocks publishing.
        val systemManager = appContext.getSystemService(NotificationManager::class.java) ?: return true
        val channel = systemManager.getNotificationChannel(BOOK_UPDATES_CHANNEL_ID) ?: return true
        return channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    fun pendingIntent(intent: Intent, requestCode: Int): PendingIntent {
        val builder = TaskStackBuilder.create(appContext)
        // Book notifications put the shelf screen beneath the detail screen, so Back leads to the
        // shelf; the summary already opens the shelf.
        if (requestCode != SUMMARY_NOTIFICATION_ID) {
            builder.addNextIntent(MainActivity.intent(appContext, "shelf"))
        }
        builder.addNextIntent(intent)
        // FLAG_UPDATE_CURRENT with a per-book request code gives each book its own PendingIntent,
        // refreshed on repost. FLAG_IMMUTABLE is required on Android 12 and later. A null result
        // throws here, which publish catches.
        return requireNotNull(
            builder.getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE),
        )
    }

    /**
     * The individual id range lies wholly below the summary id, so no book notification can
     * replace the summary.
     */
    private companion object {
        const val BOOK_UPDATES_CHANNEL_ID = "book_updates"
        const val BOOK_UPDATES_GROUP_KEY = "book_update_reminders"
        const val SUMMARY_NOTIFICATION_ID = 1_342_111_745
        const val INDIVIDUAL_NOTIFICATION_ID_RANGE_START = 1_073_741_824
        const val INDIVIDUAL_NOTIFICATION_ID_RANGE_SIZE = 268_369_920
    }
}
