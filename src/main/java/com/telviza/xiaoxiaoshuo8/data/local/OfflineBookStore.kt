/*
 * Stores one JSON record per offline book in SharedPreferences, keyed by book URL. put serialises
 * an OfflineBook, get parses it back, and all runs every key through get. delete returns the
 * record before removing it. Every method is synchronized on the store, and writes commit
 * synchronously.
 */
package com.telviza.xiaoxiaoshuo8.data.local

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** 整本离线下载的记录，一书一条，存于 SharedPreferences "offline_books"（键为书 URL）。 */
class OfflineBookStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("offline_books", Context.MODE_PRIVATE)

    @Synchronized
    fun all(): List<OfflineBook> = prefs.all.keys.mapNotNull { get(it) }

    @Synchronized
    fun get(bookUrl: String): OfflineBook? = runCatching {
        // An absent key returns null; a record missing chapterUrls or state, or naming an unknown
        // state, also yields null.
        val o = JSONObject(prefs.getString(bookUrl, null) ?: return null)
        val urls = o.getJSONArray("chapterUrls")
        OfflineBook(
            bookUrl = bookUrl,
            title = o.optString("title"),
            chapterUrls = (0 until urls.length()).map { urls.getString(it) },
            downloaded = o.optInt("downloaded"),
            total = o.optInt("total"),
            bytes = o.optLong("bytes"),
            state = OfflineBook.State.valueOf(o.getString("state")),
            error = o.optString("error"),
            updatedAt = o.optLong("updatedAt"),
        )
    }.getOrNull()

    @Synchronized
    fun put(book: OfflineBook) {
        val o = JSONObject().put("title", book.title).put("chapterUrls", JSONArray(book.chapterUrls))
            .put("downloaded", book.downloaded).put("total", book.total).put("bytes", book.bytes)
            .put("state", book.state.name).put("error", book.error).put("updatedAt", book.updatedAt)
        // The book URL is the key and is not stored in the JSON; get restores it from the key.
        prefs.edit().putString(book.bookUrl, o.toString()).commit()
    }

    /** 删除并返回原记录；没有记录时为 null。 */
    @Synchronized
    fun delete(bookUrl: String): OfflineBook? = get(bookUrl)?.also { prefs.edit().remove(bookUrl).commit() }
}
