/*
 * Keeps the search keyword history in memory as a StateFlow and in SharedPreferences as a JSON
 * array. The list is loaded once at construction, and record then updates the flow and the stored
 * copy together.
 */
package com.telviza.xiaoxiaoshuo8.ui.search

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray

/** 书城搜索历史：最近的在前，去重，最多 10 条，存于 SharedPreferences "search_history"。 */
class SearchHistoryStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("search_history", Context.MODE_PRIVATE)

    /**
     * Malformed stored JSON gives an empty history instead of an error.
     */
    private val _history = MutableStateFlow(
        runCatching { JSONArray(prefs.getString("keywords", "[]")).let { a -> (0 until a.length()).map { a.getString(it) } } }
            .getOrDefault(emptyList()),
    )
    val history: StateFlow<List<String>> = _history.asStateFlow()

    /**
     * Synchronized so that two concurrent records cannot both build from the same old list and
     * lose one keyword.
     */
    @Synchronized
    fun record(keyword: String) {
        val k = keyword.trim()
        if (k.isEmpty()) return
        // For example, history [a, b, c] and record("b") gives [b, a, c], and an 11th distinct
        // keyword drops the oldest.
        val list = (listOf(k) + _history.value.filter { it != k }).take(10)
        _history.value = list
        // apply writes to disk in the background, and the flow already holds the new list.
        prefs.edit().putString("keywords", JSONArray(list).toString()).apply()
    }
}
