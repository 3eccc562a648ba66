/*
 * Caches private-message history per conversation on disk and answers paging queries from it. Each
 * conversation is keyed by the MD5 of the account and the peer uid. conversation loads a file
 * once, falling back to the .bak copy, and memoises the result, including null, in conversations.
 * before, latest and pageBefore then work on the TreeMap of messages keyed by their 1-based
 * position. contiguousBefore turns a position into the unbroken run of cached messages just before
 * it. persist writes a Conversation back to disk but leaves the in-memory map as it is.
 */
package com.telviza.xiaoxiaoshuo8.data.local

import com.telviza.xiaoxiaoshuo8.core.md5Hex
import com.telviza.xiaoxiaoshuo8.model.PmMessage
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.TreeMap

class PmHistoryCache(private val dir: File) {
    /**
     * Messages are keyed by position from 1 to total; read rejects any file that breaks this, and
     * perPage drives the page arithmetic in pageBefore.
     */
    data class Conversation(
        var total: Int,
        var perPage: Int,
        val messages: TreeMap<Int, PmMessage> = TreeMap(),
        var lastRequestVersion: Long = 0L,
        val resetVersion: Long = 0L,
    )

    /** 按会话键缓存已加载的会话；null 表示磁盘上没有可用的记录。 */
    internal val conversations = LinkedHashMap<String, Conversation?>()

    /** 以 index 之前、与之紧邻且连续的消息组成快照；index - 1 处没有消息时返回 null。 */
    private fun contiguousBefore(conversation: Conversation, index: Int): PmHistorySnapshot? {
        /**
         * Example: cached positions 3..7 and index 8 give end 7, walking back to start 3 and
         * returning positions 3 to 7 with the last flag true because start > 1; an index of 1 or
         * less yields an empty snapshot with the flag false.
         */
        val end = index - 1
        if (end < 1) return PmHistorySnapshot(emptyList(), conversation.total, conversation.perPage, false)
        val messages = conversation.messages
        if (!messages.containsKey(end)) return null
        var start = end
        while (messages.containsKey(start - 1)) start--
        val list = messages.subMap(start, true, end, true).values.toList()
        return PmHistorySnapshot(list, conversation.total, conversation.perPage, start > 1)
    }

    /**
     * Finds the position by a linear scan for the pmid; an unknown pmid or a conversation with no
     * usable file gives null.
     */
    @Synchronized
    fun before(account: String?, toUid: String, beforePmid: String): PmHistorySnapshot? {
        val conversation = conversation(account, toUid) ?: return null
        val index = conversation.messages.entries.firstOrNull { it.value.pmid == beforePmid }?.key ?: return null
        return contiguousBefore(conversation, index)
    }

    fun conversation(account: String?, toUid: String): Conversation? {
        // The NUL separator keeps different account/uid splits of the same text apart; a null
        // account is templated as the text "null".
        val key = md5Hex("$account\u0000$toUid")
        // The result is stored even when null, so later calls return it without touching the disk
        // again.
        if (!conversations.containsKey(key)) {
            var file = fileOf(key)
            // The .bak copy is read only when the .json file is absent, which covers the window in
            // persist where the target has been moved aside.
            if (!file.isFile) file = File(dir, "$key.bak")
            conversations[key] = if (file.isFile) read(file) else null
        }
        return conversations[key]
    }

    /** 解析会话文件；格式不符或数据不一致（序号越界、pmid 为空或重复、序号重复）时返回 null。 */
    private fun read(file: File): Conversation? {
        try {
            val json = JSONObject(file.readText(Charsets.UTF_8))
            // optInt returns 0 for a missing version, so such files are rejected along with any
            // version other than 1.
            if (json.optInt("version") != 1) return null
            val total = json.getInt("total")
            val perPage = json.getInt("perPage")
            if (total < 0 || perPage < 1) return null
            val conversation = Conversation(total, perPage)
            val messages = conversation.messages
            val rows = json.getJSONArray("messages")
            val seen = LinkedHashSet<String>()
            for (i in 0 until rows.length()) {
                // Each row is [index, pmid, fromUid, fromUsername, message, timeText, isMine,
                // sentAtMillis or null], the order persist writes.
                val row = rows.getJSONArray(i)
                val index = row.getInt(0)
                val pmid = row.getString(1)
                if (index < 1 || index > total) return null
                // seen catches duplicate pmids and containsKey catches duplicate positions; either
                // one rejects the whole file.
                if (pmid.isBlank() || !seen.add(pmid) || messages.containsKey(index)) return null
                messages[index] = PmMessage(
                    pmid,
                    row.getString(2),
                    row.getString(3),
                    row.getString(4),
                    row.getString(5),
                    row.getBoolean(6),
                    if (row.isNull(7)) null else row.getLong(7),
                )
            }
            return conversation
        } catch (e: Exception) {
            // A missing field or a wrong type also ends in null rather than a partial
            // conversation.
            return null
        }
    }

    @Synchronized
    fun latest(account: String?, toUid: String): PmHistorySnapshot? {
        val conversation = conversation(account, toUid) ?: return null
        // Passing lastKey + 1 makes the snapshot end at the newest cached message; an empty map
        // gives index 1 and so an empty snapshot.
        val last = if (conversation.messages.isEmpty()) 0 else conversation.messages.lastKey()
        return contiguousBefore(conversation, last + 1)
    }

    /** beforePmid 之前那条消息所在的页码；找不到或已是第一条时返回 null。 */
    @Synchronized
    fun pageBefore(account: String?, toUid: String, beforePmid: String): Int? {
        val conversation = conversation(account, toUid) ?: return null
        val index = conversation.messages.entries.firstOrNull { it.value.pmid == beforePmid }?.key ?: return null
        if (index > 1) {
            val perPage = conversation.perPage
            if (perPage > 0) {
                val total = conversation.total
                // Example: total 45, perPage 20, index 30 gives 44/20+1 = 3 pages minus (45-29)/20
                // = 0, so page 3; index 26 subtracts 20/20 = 1, giving page 2.
                return (total - 1) / perPage + 1 - (total - (index - 1)) / perPage
            }
        }
        return null
    }

    /** 原子写：先写唯一命名的 .tmp 再 rename；rename 失败时借 .bak 替换原文件。 */
    fun persist(key: String, conversation: Conversation) {
        var tmp: File? = null
        try {
            // Writes nothing when the directory neither exists nor can be created.
            if (dir.isDirectory || dir.mkdirs()) {
                val rows = JSONArray()
                for ((index, message) in conversation.messages) {
                    val row = JSONArray().put(index).put(message.pmid).put(message.fromUid)
                        .put(message.fromUsername).put(message.message).put(message.timeText).put(message.isMine)
                    rows.put(row.put(message.sentAtMillis ?: JSONObject.NULL))
                }
                val json = JSONObject().put("version", 1).put("total", conversation.total)
                    .put("perPage", conversation.perPage).put("messages", rows)
                // nanoTime gives each write its own temp name, so two writes for the same key do
                // not share a file.
                val file = File(dir, key + "." + System.nanoTime() + ".tmp")
                tmp = file
                file.writeText(json.toString(), Charsets.UTF_8)
                val target = fileOf(key)
                if (!file.renameTo(target)) {
                    val bak = File(dir, "$key.bak")
                    // The old file is moved to .bak only if any existing .bak can be cleared
                    // first; if the second rename also fails, the .bak is moved back so the
                    // previous version stays readable.
                    if (target.isFile && (!bak.exists() || bak.delete()) && target.renameTo(bak)) {
                        if (file.renameTo(target)) {
                            bak.delete()
                        } else {
                            bak.renameTo(target)
                        }
                    }
                    // After a successful rename this does nothing; otherwise it removes the unused
                    // temp copy.
                    file.delete()
                }
            }
        } catch (e: Exception) {
            // Exceptions are swallowed; only the temp file is removed.
            tmp?.delete()
        }
    }

    internal fun fileOf(key: String): File = File(dir, "$key.json")
}
