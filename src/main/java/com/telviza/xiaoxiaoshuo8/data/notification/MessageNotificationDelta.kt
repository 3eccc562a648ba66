/*
 * Works out which notices and private-message conversations are new since the previous poll, and
 * builds the cursor to store for the next poll. calculate gives each conversation a version string
 * made of a SHA-256 digest of its content fields plus a normalized time. It then emits events for
 * notice ids not in the cursor and for unread conversations whose version changed, and merges and
 * trims the cursor. sameConversationVersion and sameTextTime compare versions loosely, so a time
 * known only to the minute, or given as epoch millis on one side and display text on the other,
 * can still match.
 */
package com.telviza.xiaoxiaoshuo8.data.notification

import com.telviza.xiaoxiaoshuo8.data.discuz.DiscuzSite
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.jsoup.Jsoup

object MessageNotificationDelta {
    fun calculate(
        snapshot: MessageNotificationSnapshot,
        cursor: MessageNotificationCursor,
    ): Pair<List<MessageNotificationEvent>, MessageNotificationCursor> {
        // Notice ids in snapshot order with blanks dropped; they are used only to rebuild the
        // cursor.
        val currentNoticeIds = snapshot.notices
            .mapNotNull { it.id.takeIf(String::isNotBlank) }
            .toCollection(linkedSetOf())
        val currentPmids = linkedMapOf<String, String>()
        snapshot.conversations.forEach { conversation ->
            val groupId = conversation.plid.ifBlank { conversation.toUid }
            if (groupId.isBlank()) return@forEach
            // The time is "@millis" when known. Otherwise the title attribute or the text of
            // timeText is matched against ABSOLUTE_TIME, with the year padded to 4 digits and the
            // other fields to 2, giving yyyyMMddHHmm.ss. For example, hour "9" becomes "09". If
            // nothing matches, the time is empty.
            val normalizedTime = conversation.lastMessageAtMillis
                ?.let { "@$it" }
                ?: Jsoup.parseBodyFragment(conversation.timeText)
                    .selectFirst("[title]")
                    ?.attr("title")
                    .orEmpty()
                    .let { title ->
                        ABSOLUTE_TIME.find(title)
                            ?: ABSOLUTE_TIME.find(Jsoup.parseBodyFragment(conversation.timeText).text())
                    }
                    ?.groupValues
                    ?.drop(1)
                    ?.let { parts ->
                        val date = parts
                            .take(5)
                            .mapIndexed { index, part -> part.padStart(if (index == 0) 4 else 2, '0') }
                            .joinToString("")
                        // parts[5] is the optional seconds group, which is empty when unmatched,
                        // so the result then ends in a bare ".".
                        val fraction = parts[5].takeIf(String::isNotBlank)?.padStart(2, '0').orEmpty()
                        "$date.$fraction"
                    }
                ?: ""
            // The fields are joined with no separator, and only the first 12 digest bytes are
            // kept, which gives 24 hex characters.
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(
                    listOf(
                        conversation.lastPmid,
                        conversation.messageCount?.toString().orEmpty(),
                        conversation.isUnread.toString(),
                        conversation.lastMessage,
                    ).joinToString(separator = "")
                        .toByteArray()
                )
                .take(12)
                .joinToString(separator = "") { "%02x".format(it) }
            // Format "v1:<digest>:<time>", which sameConversationVersion splits into exactly three
            // parts.
            val conversationVersion = "$VERSION_PREFIX:" + digest + ":" + normalizedTime
            val previousVersion = cursor.conversationPmids[groupId]
            // For the same conversation version, keep whichever carries the more precise time.
            val resolvedVersion = if (
                previousVersion != null &&
                sameConversationVersion(previousVersion, conversationVersion)
            ) {
                // An "@" time wins outright. Otherwise the longer time text wins, so a
                // 15-character "...HHmm.ss" beats a 13-character "...HHmm." or an empty time. On a
                // tie, maxBy keeps the first entry, the current version.
                listOf(conversationVersion, previousVersion).maxBy {
                    if (it.substringAfterLast(':', missingDelimiterValue = it).startsWith('@')) {
                        Int.MAX_VALUE
                    } else {
                        it.substringAfterLast(':', missingDelimiterValue = it).length
                    }
                }
            } else {
                conversationVersion
            }
            currentPmids[groupId] = resolvedVersion
        }

        val events = buildList {
            // distinct drops only notices that are equal in every field. A notice whose text and
            // subject are both blank yields no event, though its id still enters the cursor.
            snapshot.notices
                .filter { it.id !in cursor.noticeIds }
                .distinct()
                .forEach { notice ->
                    val body = notice.text.trim().ifBlank { notice.subject.trim() }
                    if (body.isNotBlank()) {
                        add(
                            MessageNotificationEvent(
                                type = MessageNotificationType.Notice,
                                key = "${snapshot.uid}:notice:${notice.id}",
                                body = body,
                                ownerUid = snapshot.uid,
                                noticeId = notice.id,
                                targetTid = notice.targetTid,
                                targetPid = notice.targetPid,
                                targetSubject = notice.subject,
                            )
                        )
                    }
                }

            // Only unread conversations whose resolved version differs from the cursor's emit an
            // event. The versions of read conversations are still recorded.
            snapshot.conversations.forEach { conversation ->
                val groupId = conversation.plid.ifBlank { conversation.toUid }
                val currentPmid = currentPmids[groupId]
                val previousPmid = cursor.conversationPmids[groupId]
                if (
                    groupId.isNotBlank() &&
                    conversation.isUnread &&
                    !currentPmid.isNullOrBlank() &&
                    !sameConversationVersion(previousPmid, currentPmid)
                ) {
                    add(
                        MessageNotificationEvent(
                            type = MessageNotificationType.PrivateMessage,
                            key = snapshot.uid + ":pm:" + conversation.toUid.ifBlank { groupId },
                            body = Jsoup.parseBodyFragment(conversation.lastMessage).text().trim(),
                            ownerUid = snapshot.uid,
                            targetUid = conversation.toUid,
                            targetName = conversation.toUsername,
                        )
                    )
                }
            }
        }

        // Removing the current keys and then adding them back moves them to the end of insertion
        // order, so takeLast keeps the 300 most recently seen notice ids and the 100 most recently
        // seen conversations.
        val nextCursor = MessageNotificationCursor(
            initialized = true,
            noticeIds = (cursor.noticeIds - currentNoticeIds + currentNoticeIds)
                .toList()
                .takeLast(MAX_CURSOR_NOTICE_IDS)
                .toCollection(linkedSetOf()),
            conversationPmids = (cursor.conversationPmids - currentPmids.keys + currentPmids)
                .entries
                .toList()
                .takeLast(MAX_CURSOR_ITEMS)
                .associate { it.toPair() },
        )
        return events to nextCursor
    }

    /**
     * A previous version that is null, malformed or not "v1", or has a different digest, never
     * matches. A blank time on either side matches any time, and two epoch times must be equal.
     * Mixed forms are compared by formatting the millis in both the site time zone and the
     * device's default zone, and either match counts.
     */
    fun sameConversationVersion(previous: String?, current: String): Boolean {
        if (previous == current) return true
        val previousParts = previous.orEmpty().split(':', limit = 3)
        val currentParts = current.split(':', limit = 3)
        if (previousParts.size != 3 || currentParts.size != 3 || previousParts[0] != VERSION_PREFIX || previousParts[1] != currentParts[1]) {
            return false
        }
        val previousTime = previousParts[2]
        val currentTime = currentParts[2]
        if (previousTime.isBlank() || currentTime.isBlank()) return true
        if (previousTime.startsWith('@') && currentTime.startsWith('@')) {
            return previousTime == currentTime
        }
        if (!previousTime.startsWith('@') && !currentTime.startsWith('@')) {
            return sameTextTime(previousTime, currentTime)
        }
        // Millis that do not parse as a Long mean no match.
        val timestamp = (if (previousTime.startsWith('@')) previousTime else currentTime)
            .drop(1)
            .toLongOrNull() ?: return false
        val textTime = if (previousTime.startsWith('@')) currentTime else previousTime
        return listOf(DiscuzSite.TIME_ZONE, TimeZone.getDefault()).any { timeZone ->
            val formatted = SimpleDateFormat("yyyyMMddHHmm.ss", Locale.ROOT)
                .apply { this.timeZone = timeZone }
                .format(Date(timestamp))
            sameTextTime(formatted, textTime)
        }
    }

    /**
     * The parts before '.' must be equal, and the seconds are compared only when both sides have
     * them. So "...1200.30" matches "...1200." but not "...1200.45".
     */
    fun sameTextTime(left: String, right: String): Boolean =
        left.substringBefore('.') == right.substringBefore('.') &&
            (left.substringAfter('.', "").isBlank() || right.substringAfter('.', "").isBlank() || left == right)

    private const val MAX_CURSOR_ITEMS = 100

    private const val MAX_CURSOR_NOTICE_IDS = 300

    /** yyyy-M-d H:mm[:ss], the absolute time Discuz shows; groups: year, month, day, hour, minute, second. */
    val ABSOLUTE_TIME = Regex("""(\d{4})-(\d{1,2})-(\d{1,2})\s+(\d{1,2}):(\d{2})(?::(\d{2}))?""")

    private const val VERSION_PREFIX = "v1"
}
