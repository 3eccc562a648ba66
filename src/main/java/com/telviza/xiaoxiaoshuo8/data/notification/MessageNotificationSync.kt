/*
 * Runs one sync of forum notices and private-message conversations for the current account,
 * turning the fetched data and a per-account cursor into notification events. Both lists are
 * fetched in parallel, then the stored cursor computes the events and its next state through
 * advance. Events already read in the meantime are filtered out, and the callback decides whether
 * the new cursor is written back. A mutex makes each run read, filter and persist the cursor
 * before the next run starts.
 */
package com.telviza.xiaoxiaoshuo8.data.notification

import com.telviza.xiaoxiaoshuo8.data.ForumRepository
import com.telviza.xiaoxiaoshuo8.data.local.PrefsCookieStore
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.cancellation.CancellationException

class MessageNotificationSync(
    private val repository: ForumRepository,
    private val cookieStore: PrefsCookieStore,
) {
    private val mutex = Mutex()

    suspend fun run(onEvents: (List<MessageNotificationEvent>) -> Boolean): List<MessageNotificationEvent> {
        // With no current account nothing is fetched, the callback is never called and an empty
        // list is returned.
        val account = repository.currentAccount() ?: return emptyList()
        return mutex.withLock {
            // Notices and conversations are fetched together; each side is wrapped in its own
            // Result, so a failure on one side does not cancel the other.
            val (noticesResult, conversationsResult) = coroutineScope {
                val notices = async { fetchResult { repository.fetchNotices() } }
                val conversations = async { fetchResult { repository.fetchPmList() } }
                notices.await() to conversations.await()
            }
            // The cursor is read only after both fetches finish and while the lock is held, so two
            // runs cannot advance from the same stored state.
            val previousCursor = cookieStore.read(account.uid)
            val (events, cursor) = previousCursor.advance(account.uid, noticesResult, conversationsResult)
            val context = currentCoroutineContext()
            runInterruptible {
                // The outer context is captured before runInterruptible because the block itself
                // cannot suspend; this checks for cancellation before any filtering or writing.
                context.ensureActive()
                // If the conversation fetch failed, the read version falls back to 0.
                val readVersion = conversationsResult.getOrNull()?.readVersion ?: 0L
                // Drop events that were already read elsewhere in the meantime.
                val fresh = events.filter { event ->
                    when (event.type) {
                        MessageNotificationType.Notice -> {
                            val noticeId = event.noticeId
                            noticeId == null || !repository.isNoticeRead(noticeId)
                        }
                        MessageNotificationType.PrivateMessage -> {
                            val targetUid = event.targetUid
                            // A private message is kept only if its locally stored read version is
                            // no higher than the fetched one: stored 5 against fetched 3 drops it.
                            // Events with no target uid are always kept.
                            targetUid == null || synchronized(repository.sessionLock) {
                                (repository.pmReadVersions[targetUid] ?: 0L) <= readVersion
                            }
                        }
                    }
                }
                // If the callback returns false, an empty list is returned and the cursor is not
                // saved, so the same events can come back on the next run.
                if (onEvents(fresh)) {
                    if (cursor != previousCursor) {
                        val uid = account.uid
                        if (!uid.isBlank()) {
                            val prefix = "u_${uid}_"
                            // Each map entry is stored as a single string, so key 42 with value 7
                            // becomes "42=7".
                            val pmids = cursor.conversationPmids.map { (key, value) -> "$key=$value" }.toSet()
                            cookieStore.prefs.edit()
                                .putBoolean(prefix + "initialized", cursor.initialized)
                                .putStringSet(prefix + "notice_ids", cursor.noticeIds)
                                .putStringSet(prefix + "conversation_pmids", pmids)
                                .commit()
                        }
                    }
                    fresh
                } else {
                    emptyList()
                }
            }
        }
    }

    private suspend fun <T> fetchResult(fetch: suspend () -> T): Result<T> =
        try {
            Result.success(fetch())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
}
