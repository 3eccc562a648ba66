package com.telviza.xiaoxiaoshuo8.data.local

import android.content.SharedPreferences

import com.telviza.xiaoxiaoshuo8.model.ReadProgress

import okhttp3.Dispatcher

import org.json.JSONObject

class ProgressStoreLambda0(
    val dispatcher: Dispatcher,
    val classId: Int,
) : Function0<Any> {
    /**
     * classId 0 loads the progress map. Every other value returns a mutable copy of
     * "hidden_history".
     */
    override operator fun invoke(): Any = when (classId) {
        0 -> (dispatcher.executorServiceOrNull as SharedPreferences).getString("map", null)?.let { raw ->
            runCatching {
                val obj = JSONObject(raw)
                val out = LinkedHashMap<String, ReadProgress>()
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
        else -> (dispatcher.executorServiceOrNull as SharedPreferences).getStringSet("hidden_history", emptySet()).orEmpty().toMutableSet()
    }
}
