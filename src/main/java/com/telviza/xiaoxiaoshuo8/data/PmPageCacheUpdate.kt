package com.telviza.xiaoxiaoshuo8.data

import coil.util.DrawableUtils

import com.telviza.xiaoxiaoshuo8.data.local.PmHistoryCache
import com.telviza.xiaoxiaoshuo8.model.PmDetailPage

private class PmPageCacheUpdate(
    private val repository: ForumRepository,
    private val uid: String,
    private val toUid: String,
    private val requestedPage: Int?,
    private val detail: PmDetailPage,
    private val version: Long
) : () -> PmDetailPage {
    override fun invoke(): PmDetailPage {
        val cache = repository.pmHistory
        synchronized(cache) {
            // The NUL separator keeps pairs such as "ab"+"c" and "a"+"bc" from producing the same
            // key.
            val key = DrawableUtils.md5Hex(uid + "\u0000" + toUid)
            val pageMessages = detail.messages.sortedBy { it.time }
            // The total is never smaller than the number of rows this page returned.
            val total = maxOf(detail.total, pageMessages.size)
            // A non-positive perPage falls back to the page's own size, at least 1, so the
            // division below never divides by zero.
            val perPage = detail.perPage.takeIf { it > 0 } ?: pageMessages.size.coerceAtLeast(1)
            // Ceiling division: a total of 45 with perPage 20 gives 3 pages.
            val pageCount = if (total == 0) 0 else ((total - 1) / perPage) + 1
            // Pages count back from the newest row, so only page 1 can be partial. With total 45
            // and perPage 20, page 3 ends at 45 and page 1 ends at 5, holding rows 1 to 5. A null
            // page is treated as ending at the total.
            val end = requestedPage?.let { total - (pageCount - it) * perPage } ?: total
            val start = end - pageMessages.size + 1
            // Pages that do not fit inside the conversation are not cached.
            if (requestedPage != null && (
                    pageMessages.isEmpty() ||
                        start < 1 ||
                        end > total
                    )
            ) {
                return@synchronized
            }

            // Responses requested before the last reset are dropped.
            val current = cache.conversation(uid, toUid)
            if (current != null && version < current.resetVersion) return@synchronized

            // A newer request has already been applied to this conversation.
            val stale = current != null && version < current.lastRequestVersion
            // The cached history no longer lines up when rows sit at other positions or the total shrank.
            val conflict = if (current == null) {
                false
            } else {
                val currentIndexes = current.messages.entries
                    .associate { (index, message) -> message.pmid to index }
                // A total that shrank is always treated as a conflict.
                if (stale || total >= current.total) {
                    pageMessages.withIndex().any { (row, message) ->
                        val index = start + row
                        val cachedPmid = current.messages[index]?.pmid
                        (cachedPmid != null && cachedPmid != message.pmid) ||
                            currentIndexes[message.pmid].let { it != null && it != index }
                    }
                } else {
                    true
                }
            }
            // A stale response that conflicts with the cached rows is dropped.
            if (conflict && stale) return@synchronized

            // On a conflict the cached rows are replaced, and resetVersion is set to this version
            // so responses requested earlier are dropped.
            val conversation = current?.takeIf { !conflict } ?: PmHistoryCache.Conversation(
                total,
                perPage,
                resetVersion = version
            ).also { cache.lock[key] = it }
            // A stale response never lowers the total or replaces the newer perPage.
            val newTotal = if (stale) maxOf(total, conversation.total) else total
            val newPerPage = if (stale) conversation.perPage else perPage
            var changed = conflict ||
                conversation.total != newTotal ||
                conversation.perPage != newPerPage
            conversation.total = newTotal
            conversation.perPage = newPerPage
            conversation.lastRequestVersion = maxOf(conversation.lastRequestVersion, version)
            // Rows are stored at their absolute positions in the conversation.
            pageMessages.forEachIndexed { row, message ->
                if (conversation.messages.put(start + row, message) != message) changed = true
            }
            // The conversation is written when it changed, or when its file does not exist yet.
            if (changed || !cache.fileOf(key).isFile) {
                cache.persist(key, conversation)
            }
        }
        // This runs even when the page was not cached, because an early return leaves only the
        // synchronized block.
        repository.markPmConversationRead(toUid)
        return detail
    }
}
