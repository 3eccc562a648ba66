/*
 * Checks MessageNotificationCursor.advance, which takes the current notices and the PM list for a
 * uid and returns the events to raise, paired with the cursor to pass on the next call. An
 * uninitialised cursor only records what it sees. Later calls raise events just for notices and
 * conversations that have changed since.
 */
package com.telviza.xiaoxiaoshuo8.data.notification

import com.telviza.xiaoxiaoshuo8.data.PmListSnapshot
import com.telviza.xiaoxiaoshuo8.model.ForumNotice
import com.telviza.xiaoxiaoshuo8.model.PmConversation
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MessageNotificationDeltaTest {
    /**
     * An unread notice from bob on thread 2, varying only in its id.
     */
    private fun notice(id: String) = ForumNotice(id, "bob 回复了您的帖子", "", "主题", "bob", "", "2", null, true, "2", 1)

    /**
     * A snapshot with one conversation with bob, in which only the last pmid and its time vary.
     * millis, when given, is the exact time of that message.
     */
    private fun pms(pmid: String, time: String, millis: Long? = null) = Result.success(
        PmListSnapshot("2", arrayListOf<PmConversation?>(PmConversation("20003", "3", "bob", "", "消息 $pmid", time, true, pmid, millis, 3)), 0),
    )

    @Test
    fun firstRunOnlyRecordsThenOnlyNewMessagesRaiseEvents() {
        val (first, cursor) = MessageNotificationCursor(false, emptySet(), emptyMap())
            .advance("2", Result.success(listOf(notice("n1"))), pms("10", "2026-12-02 08:00"))
        assertTrue(first.isEmpty())
        assertTrue(cursor.initialized)
        val (second, next) = cursor.advance("2", Result.success(listOf(notice("n2"), notice("n1"))), pms("11", "2026-12-02 08:05"))
        // Event keys have the form uid:notice:id for notices and uid:pm:peer uid for messages.
        assertEquals(listOf("2:notice:n2", "2:pm:3"), second.map { it.key })
        val (third, _) = next.advance("2", Result.success(listOf(notice("n2"), notice("n1"))), pms("11", "2026-12-02 08:05"))
        // Advancing again with identical input raises nothing.
        assertTrue(third.isEmpty())
    }

    @Test
    fun theSameMessageSeenWithAnExactTimeIsNotNew() {
        val (_, cursor) = MessageNotificationCursor(true, emptySet(), emptyMap())
            .advance("2", Result.success(emptyList()), pms("11", "<span title=\"2026-12-02 08:05\">半小时前</span>"))
        // The exact minute from the span title, read in GMT+08:00, must match the millis given on
        // the second sighting. The same pmid at the same minute is therefore not new, even though
        // the visible time text changed.
        val millis = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT)
            .apply { timeZone = TimeZone.getTimeZone("GMT+08:00") }.parse("2026-12-02 08:05")!!.time
        val (events, _) = cursor.advance("2", Result.success(emptyList()), pms("11", "半小时前", millis))
        assertTrue(events.isEmpty())
    }
}
