/*
 * Persists three kinds of data in one private SharedPreferences file: a cookie list kept as a JSON
 * array, a per-user message notification cursor, and per-user read and unread ID sets. Read and
 * unread keys carry the owner ID, so users do not share sets. Before saveUnreadIds and isRead
 * touch a user's sets, they call migrateLegacy while locked on prefs. That folds the old shared
 * "read_ids" set into the first user's set exactly once.
 */
package com.telviza.xiaoxiaoshuo8.data.local

import android.content.Context
import android.content.SharedPreferences

import com.telviza.xiaoxiaoshuo8.data.notification.MessageNotificationCursor
import com.telviza.xiaoxiaoshuo8.net.StoredCookie

import org.json.JSONArray
import org.json.JSONObject

class PrefsCookieStore(val prefs: SharedPreferences) {
    /**
     * Kind 1 selects "notice_read", kind 2 selects "message_notifications", and any other value
     * selects "session".
     */
    constructor(context: Context, kind: Int) : this(
        context.applicationContext.getSharedPreferences(
            when (kind) {
                1 -> "notice_read"
                2 -> "message_notifications"
                else -> "session"
            },
            Context.MODE_PRIVATE,
        ),
    )

    fun loadAll(): List<StoredCookie> {
        val raw = prefs.getString("cookies", null) ?: return emptyList()
        // Malformed JSON makes the whole load return an empty list. Missing fields default to path
        // "/", expiry 0 and all flags false.
        return runCatching {
            val array = JSONArray(raw)
            val now = System.currentTimeMillis()
            (0 until array.length()).mapNotNull { index ->
                array.optJSONObject(index)?.let { obj ->
                    StoredCookie(
                        obj.optString("n"),
                        obj.optString("v"),
                        obj.optString("d"),
                        obj.optString("p", "/"),
                        obj.optLong("e", 0L),
                        obj.optBoolean("s", false),
                        obj.optBoolean("h", false),
                        obj.optBoolean("ho", false),
                    )
                }
            }
                .filter { it.name.isNotEmpty() && !it.isExpired(now) }
                .filter { it.domain.isNotBlank() && it.path.startsWith("/") }
        }.getOrDefault(emptyList())
    }

    fun read(ownerUserId: String): MessageNotificationCursor {
        // A blank owner gets an uninitialized, empty cursor instead of reading keys under "u__".
        if (ownerUserId.isBlank()) return MessageNotificationCursor(false, emptySet(), emptyMap())
        val prefix = "u_${ownerUserId}_"
        val noticeIds = prefs.getStringSet(prefix + "notice_ids", emptySet()) ?: emptySet()
        // 条目格式为 key=value
        val conversationPmids = (prefs.getStringSet(prefix + "conversation_pmids", emptySet()) ?: emptySet())
            .mapNotNull { entry ->
                val index = entry.indexOf('=')
                // Entries with no '=' or an empty key are dropped. The split is at the first '=',
                // so "a=b=c" becomes key "a" and value "b=c".
                if (index <= 0) null else entry.substring(0, index) to entry.substring(index + 1)
            }
            .toMap()
        return MessageNotificationCursor(prefs.getBoolean(prefix + "initialized", false), noticeIds, conversationPmids)
    }

    fun readSet(key: String): LinkedHashSet<String> =
        (prefs.getStringSet(key, emptySet()) ?: emptySet()).filterNotTo(LinkedHashSet()) { it.isBlank() }

    /** 把旧的不区分用户的已读集合并入首个用户的集合，只执行一次。 */
    fun migrateLegacy(ownerUserId: String) {
        // The owner marker only records that migration ran, so users after the first never receive
        // the legacy IDs.
        if (prefs.contains("read_ids_owner")) return
        val merged = mergedRead(readSet("read_ids:$ownerUserId"), readSet("read_ids"))
        prefs.edit()
            .putString("read_ids_owner", ownerUserId)
            .putStringSet("read_ids:$ownerUserId", merged)
            .remove("read_ids")
            .apply()
    }

    /** 保存未读 ID，排除已读的，最多保留最近的 MAX_READ_IDS 个。 */
    fun saveUnreadIds(ownerUserId: String, ids: LinkedHashSet<String>) {
        synchronized(prefs) {
            if (ownerUserId.isBlank()) return
            migrateLegacy(ownerUserId)
            val read = readSet("read_ids:$ownerUserId")
            prefs.edit()
                .putStringSet(
                    "unread_ids:$ownerUserId",
                    ids.filterNot { it.isBlank() || it in read }.takeLast(MAX_READ_IDS).toCollection(LinkedHashSet()),
                )
                .apply()
        }
    }

    fun isRead(ownerUserId: String, id: String): Boolean {
        synchronized(prefs) {
            // Blank owner or ID is reported as read.
            if (ownerUserId.isBlank() || id.isBlank()) return true
            migrateLegacy(ownerUserId)
            return id in readSet("read_ids:$ownerUserId")
        }
    }

    companion object {
        private const val MAX_READ_IDS = 300

        /** 合并两组已读 ID，后者重新插入到末尾，只保留最近的 MAX_READ_IDS 个。 */
        @JvmStatic
        fun mergedRead(set: LinkedHashSet<String>, collection: Collection<String>): LinkedHashSet<String> {
            val merged = LinkedHashSet(set)
            for (id in collection) {
                // Removing before adding moves an existing ID to the end. Merging [a, b] with [a]
                // gives [b, a], so trimming drops the oldest entries from the front.
                merged.remove(id)
                merged.add(id)
            }
            return LinkedHashSet(merged.toList().takeLast(MAX_READ_IDS))
        }
    }
}
