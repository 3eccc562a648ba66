/*
 * Loads reading progress and hidden-history URLs into memory at construction, and writes them back
 * only when flush runs. Callers change cache and localDeletingUrls while holding
 * synchronized(cache). flush takes that lock just long enough to snapshot both, then commits on
 * the IO dispatcher outside it.
 */
package com.telviza.xiaoxiaoshuo8.data.local

import android.content.Context
import android.content.SharedPreferences
import com.telviza.xiaoxiaoshuo8.model.ReadProgress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 各书的阅读进度（SharedPreferences "reading_progress" 的 "map"）与从阅读记录中隐藏的书（"hidden_history"）。 */
class ProgressStore(context: Context) {
    val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("reading_progress", Context.MODE_PRIVATE)

    /** 书 URL → 进度；读写它和 [localDeletingUrls] 都锁它本身。 */
    val cache: LinkedHashMap<String, ReadProgress> = loadMap()

    /** 从阅读记录里删掉（隐藏）的书；再次保存进度时移出。 */
    val localDeletingUrls: MutableSet<String> = loadHidden()

    /** 把当前快照写盘。 */
    suspend fun flush() {
        // Snapshotting both under one lock keeps the map and the hidden set consistent with each
        // other, while the disk write runs after release so callers are not blocked on I/O.
        val (map, hidden) = synchronized(cache) {
            val obj = JSONObject()
            cache.forEach { (url, p) ->
                obj.put(url, JSONObject().put("chapterUrl", p.chapterUrl).put("chapterTitle", p.chapterTitle)
                    .put("chapterIndex", p.chapterIndex).put("ratio", p.ratio.toDouble())
                    .put("updatedAt", p.updatedAt).put("bookTitle", p.bookTitle).put("chapterCount", p.chapterCount))
            }
            // toSet copies the live set, so later edits cannot change what is committed.
            obj.toString() to localDeletingUrls.toSet()
        }
        withContext(Dispatchers.IO) { prefs.edit().putString("map", map).putStringSet("hidden_history", hidden).commit() }
    }

    /**
     * loadMap loads the progress map; loadHidden returns a mutable copy of "hidden_history".
     */
    private fun loadMap(): LinkedHashMap<String, ReadProgress> =
        prefs.getString("map", null)?.let { raw ->
            runCatching {
                val obj = JSONObject(raw)
                val out = LinkedHashMap<String, ReadProgress>()
                // Besides the rules below, a missing chapterIndex becomes -1 and a negative
                // chapterCount becomes 0; for example ratio 1.7 is stored as 1.0 and chapterIndex
                // -5 as -1.
                obj.keys().forEach { bid ->
                    obj.optJSONObject(bid)?.let { o ->
                        val url = o.optString("chapterUrl")
                        // Entries without chapterUrl are skipped. One parse error anywhere
                        // discards the whole map. NaN or infinite ratios become 0, others are
                        // clamped to 0..1, and an index below -1 or a negative updatedAt is reset.
                        if (url.isNotBlank()) out[bid] = ReadProgress(
                            chapterUrl = url,
                            chapterTitle = o.optString("chapterTitle"),
                            chapterIndex = o.optInt("chapterIndex", -1).takeIf { it >= -1 } ?: -1,
                            ratio = o.optDouble("ratio", 0.0).toFloat().takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f,
                            updatedAt = o.optLong("updatedAt").takeIf { it >= 0L } ?: 0L,
                            bookTitle = o.optString("bookTitle"),
                            chapterCount = o.optInt("chapterCount", 0).coerceAtLeast(0),
                        )
                    }
                }
                out
            }.getOrDefault(LinkedHashMap())
        } ?: LinkedHashMap<String, ReadProgress>()

    /**
     * A missing key gives an empty set; copying matters because Android forbids modifying the set
     * SharedPreferences returns.
     */
    private fun loadHidden(): MutableSet<String> =
        prefs.getStringSet("hidden_history", emptySet()).orEmpty().toMutableSet()
}
