/*
 * Keeps the shelf list in memory as a state flow and mirrors each change to preferences as one
 * JSON array string under the key "books". The secondary constructors load the list from disk
 * once, when the store is built; after that, reads come from the flow alone. Changes made here go
 * through update, which holds lock while it reads, edits, emits and writes. Code that edits
 * books.value directly must hold the same lock and call write itself, as deliverPending in
 * BookUpdateSync does.
 */
package com.telviza.xiaoxiaoshuo8.data.local

import android.content.Context
import android.content.SharedPreferences
import com.telviza.xiaoxiaoshuo8.model.Book
import com.telviza.xiaoxiaoshuo8.model.ShelfBook
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * 书架：一个 [books] 状态流（本身也可当作这个流读取），改动在 [lock] 下进行并经 [write] 存入
 * SharedPreferences "shelf"。
 */
class ShelfStore private constructor(
    private val prefs: SharedPreferences,
    val books: MutableStateFlow<List<ShelfBook>>,
) : StateFlow<List<ShelfBook>> by books {

    /**
     * The application context is used, so the store keeps no reference to the caller's activity or
     * service.
     */
    constructor(context: Context) : this(context.applicationContext.getSharedPreferences("shelf", Context.MODE_PRIVATE))

    /**
     * The initial list is read synchronously here; a missing or unreadable value starts the shelf
     * empty.
     */
    private constructor(prefs: SharedPreferences) : this(prefs, MutableStateFlow(read(prefs)))

    /**
     * Shared monitor for every read-modify-write of books, both in update and in
     * BookUpdateSync.deliverPending.
     */
    val lock = Any()

    fun write(list: List<ShelfBook>) {
        // The whole list is serialized on each call; apply() changes the in-memory preferences at
        // once and writes to disk in the background.
        prefs.edit().putString("books", JSONArray(list.map { it.toJson() }).toString()).apply()
    }

    /**
     * The same matchesBookUrl predicate is used by update, so contains, get and the edits agree on
     * which entry belongs to a URL.
     */
    fun contains(bookUrl: String): Boolean = books.value.any(matchesBookUrl(bookUrl))

    operator fun get(bookUrl: String): ShelfBook? = books.value.firstOrNull(matchesBookUrl(bookUrl))

    /** 加入书架；已在架上的书不变。 */
    fun add(entry: ShelfBook) = update(entry.book.url) { it ?: entry }

    /** 读过这本书：记下时间并清掉更新标记。 */
    fun markRead(bookUrl: String) =
        update(bookUrl) { it?.copy(lastReadAt = System.currentTimeMillis(), hasUpdate = false) }

    /**
     * 用一次目录比对的结果更新架上的书，返回是否发现了新章节：章数不少于已知且末章或章数变了。
     * 尚无已知末章时只记基线；[silent] 时只标更新、不待通知。不在架上的书返回 false。
     */
    fun applyUpdateCheck(book: Book, chapterCount: Int, lastChapterUrl: String, silent: Boolean): Boolean {
        // Set inside the lambda, which update runs synchronously before returning, so the value is
        // ready at the return below.
        var found = false
        update(book.url) { old ->
            old ?: return@update null
            // Example: if 10 chapters are known, ending at URL a, then a check with 11 chapters or
            // with 10 chapters ending at b counts as new. A check with 9 chapters does not, and
            // neither does one where the known or the new last URL is empty.
            found = old.knownLastChapterUrl.isNotEmpty() && lastChapterUrl.isNotEmpty() &&
                chapterCount >= old.knownChapterCount &&
                (chapterCount > old.knownChapterCount || lastChapterUrl != old.knownLastChapterUrl)
            // The metadata and known counts are replaced even when nothing new was found, so the
            // baseline follows the latest check, including a lower count. The two flags are only
            // switched on here, never off.
            old.copy(
                book = book,
                knownChapterCount = chapterCount,
                knownLastChapterUrl = lastChapterUrl,
                hasUpdate = old.hasUpdate || found,
                pendingNotification = old.pendingNotification || (found && !silent),
            )
        }
        // Stays false when the book is not on the shelf, because the lambda returns null before
        // found is assigned.
        return found
    }

    /** 在 [lock] 下替换（或追加）这本书的条目；列表变了才写盘。 */
    private fun update(bookUrl: String, change: (ShelfBook?) -> ShelfBook?) {
        // Holding the lock covers the read of books.value, the edit and the write together, so two
        // concurrent updates cannot overwrite each other's change.
        synchronized(lock) {
            val current = books.value
            val index = current.indexOfFirst(matchesBookUrl(bookUrl))
            // An index of -1 makes getOrNull pass null to change; a null result from change means
            // no edit, and both the list and disk stay untouched.
            val next = change(current.getOrNull(index)) ?: return
            // A book that is not on the shelf yet is appended at the end; an existing entry keeps
            // its position.
            val list = current.toMutableList().apply { if (index < 0) add(next) else set(index, next) }
            // Data-class equality is used here: add for a book already on the shelf returns the
            // same entry, so nothing is emitted or written.
            if (list != current) {
                books.value = list
                write(list)
            }
        }
    }

    private companion object {
        /**
         * Any exception while parsing, including one bad entry, discards the whole list and
         * returns empty; the inner return leaves read itself when no value is stored.
         */
        fun read(prefs: SharedPreferences): List<ShelfBook> = runCatching {
            val arr = JSONArray(prefs.getString("books", null) ?: return emptyList())
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // The opt* getters give 0, an empty string or false for missing fields, so entries
                // saved without some of these keys still load.
                ShelfBook(
                    book = o.getJSONObject("book").toBook(),
                    addedAt = o.optLong("addedAt"),
                    lastReadAt = o.optLong("lastReadAt"),
                    knownChapterCount = o.optInt("knownChapterCount"),
                    knownLastChapterUrl = o.optString("knownLastChapterUrl"),
                    hasUpdate = o.optBoolean("hasUpdate"),
                    pendingNotification = o.optBoolean("pendingNotification"),
                )
            }
        }.getOrDefault(emptyList())

        /**
         * The keys must match the ones read above; a renamed key would load as its default value.
         */
        fun ShelfBook.toJson(): JSONObject = JSONObject()
            .put("book", book.toJson())
            .put("addedAt", addedAt)
            .put("lastReadAt", lastReadAt)
            .put("knownChapterCount", knownChapterCount)
            .put("knownLastChapterUrl", knownLastChapterUrl)
            .put("hasUpdate", hasUpdate)
            .put("pendingNotification", pendingNotification)
    }
}
