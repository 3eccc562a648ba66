/*
 * Keeps one JSON file per chapter under dir and returns it as ChapterContent. put serialises the
 * title, paragraphs and prev/next links, writes them under a temporary name, then trims the
 * directory. get parses the same layout and touches the file's modification time, which is the
 * only recency signal trimIfNeeded uses for eviction. Every lookup derives the file name as the
 * MD5 hex of the URL plus .json. Most public methods run under lock, cachedAmong holds it only
 * while listing the directory, and entries takes no lock at all.
 */
package com.telviza.xiaoxiaoshuo8.data.local

import com.telviza.xiaoxiaoshuo8.core.md5Hex
import com.telviza.xiaoxiaoshuo8.model.ChapterContent
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * 章节正文的离线缓存，一章一个文件。
 *
 * 文件名用章节 URL 的 MD5（章节 URL 可能含斜杠/过长，不宜直接做文件名）。原子写：先写 .tmp 再 rename，
 * 避免崩溃留下半截文件被当成「已缓存」。每次写入后检查容量，超限时按最近修改时间淘汰到上限的 80%。
 */
class ChapterCache(val dir: File, maxBytes: Long) {
    /**
     * Only readable from outside; trimIfNeeded compares the summed entry sizes against it after
     * each put.
     */
    var maxBytes: Long = maxBytes
        private set
    /**
     * Public monitor for all file access here; trimIfNeeded takes no lock itself and is only
     * called from put, which already holds it.
     */
    val lock = Any()

    init {
        // The mkdirs result is ignored here; put checks the directory again before writing.
        if (!dir.exists()) dir.mkdirs()
        // 清理崩溃遗留的 .tmp 半成品（写入中途被杀、rename 失败）。[entries] 不计入 tmp，
        // 不清理的话它们会一直占着磁盘。
        dir.listFiles()?.asSequence()?.filter { it.isFile && it.name.endsWith(".tmp") }?.forEach { it.delete() }
    }

    /** 是否已缓存（只看文件是否存在，不解析）。 */
    fun contains(chapterUrl: String): Boolean {
        synchronized(lock) {
            return fileOf(chapterUrl).isFile
        }
    }

    /** 读取缓存的章节；版本不符或解析失败时删除该文件并返回 null。 */
    fun get(chapterUrl: String): ChapterContent? {
        synchronized(lock) {
            val f = fileOf(chapterUrl)
            if (!f.isFile) return null
            return try {
                // A file with no version field counts as version 1; any other version is deleted,
                // so it is never parsed again until the next put rewrites it.
                val json = JSONObject(f.readText(Charsets.UTF_8)); if (json.optInt("version", 1) != 1) {
                    f.delete(); return null
                }
                // A missing paragraphs array gives an empty list rather than a failure.
                val paras = json.optJSONArray("paragraphs") ?: JSONArray()
                val paragraphs = mutableListOf<String>(); for (i in 0 until paras.length()) {
                    paragraphs.add(paras.optString(i))
                }
                // LRU：命中即刷新 lastModified——[trimIfNeeded] 按 lastModified 淘汰最旧的文件。
                f.setLastModified(System.currentTimeMillis())
                // put stores absent prev/next links as empty strings, so ifEmpty maps them back to
                // null.
                ChapterContent(
                    title = json.optString("title"),
                    paragraphs = paragraphs,
                    prevUrl = json.optString("prev").ifEmpty { null },
                    nextUrl = json.optString("next").ifEmpty { null },
                    fromCache = true,
                )
            } catch (e: Exception) {
                // Unreadable or malformed JSON deletes the file, so later contains calls report
                // the chapter as not cached.
                f.delete(); null
            }
        }
    }
    /**
     * Writes the chapter as JSON and then trims the cache; any exception is caught and ignored, so
     * callers never see a write failure.
     */
    fun put(chapterUrl: String, content: ChapterContent) {
        synchronized(lock) {
            try {
                // Gives up silently when the directory is missing and cannot be created.
                if (!dir.exists() && !dir.mkdirs() && !dir.isDirectory) return
                val paras = JSONArray(); for (p in content.paragraphs) {
                    paras.put(p)
                }
                val json = JSONObject().put(
                    "version",
                    1
                )
                    .put("title", content.title).put("paragraphs", paras) // prev/next 一并持久化
                    .put("prev", content.prevUrl ?: "").put("next", content.nextUrl ?: "")
                val target = fileOf(chapterUrl)
                val tmp = File(dir, target.name + ".tmp")
                tmp?.writeText(json.toString(), Charsets.UTF_8)
                // renameTo reports failure by returning false instead of throwing, so both
                // attempts check the result.
                if (!tmp.renameTo(target)) {
                    // rename 失败时再走一个唯一命名的 tmp 重试，然后清掉原来的 tmp。
                    val uniq = File(dir, target.name + "." + System.nanoTime() + ".tmp")
                    uniq.writeText(json.toString(), Charsets.UTF_8)
                    if (!uniq.renameTo(target)) uniq.delete()
                    tmp?.delete()
                }
                // Runs inside the same lock after each write attempt, so no other get or put
                // interleaves with the eviction.
                trimIfNeeded()
            } catch (e: Exception) {
            }
        }
    }

    fun remove(chapterUrl: String) {
        synchronized(lock) { fileOf(chapterUrl).delete() }
    }

    fun sizeBytes(): Long {
        synchronized(lock) {
            // Sums through entries, so unfinished .tmp files are not counted.
            var s = 0L; for (f in entries()) {
                s += f.length()
            }
            return s
        }
    }
    /**
     * 仅累加 [chapterUrls] 中真实存在的缓存文件大小，不枚举整个目录。
     */
    fun sizeBytesAmong(chapterUrls: Collection<String>): Long {
        synchronized(lock) {
            var s = 0L
            for (u in chapterUrls) {
                val f = fileOf(u); if (f.isFile) s += f.length()
            }
            return s
        }
    }

    /**
     * 返回候选章节 URL 中已缓存的那些：枚举一次目录的文件名，再逐个比对候选的缓存文件名。
     * 无候选/空目录 → 空集合。
     */
    fun cachedAmong(candidates: Collection<String>): Set<String> {
        if (candidates.isEmpty()) return emptySet()
        val fileNames = synchronized(lock) {
            // Only the directory listing happens under the lock; hashing and matching the
            // candidates then runs on that snapshot of names.
            dir.listFiles()?.mapTo(HashSet()) { if (it.isFile) it.name else null }?.filterNotNull()
                ?.toHashSet() ?: hashSetOf()
        }
        if (fileNames.isEmpty()) return emptySet()
        val result = HashSet<String>()
        for (u in candidates) {
            // Builds the same name that fileOf returns, so a URL matches only when its exact MD5
            // file exists.
            if (md5Hex(u) + ".json" in fileNames) result.add(u)
        }
        return result
    }

    private fun fileOf(chapterUrl: String): File = File(dir, md5Hex(chapterUrl) + ".json")

    fun entries(): List<File> =
        dir.listFiles()?.filter { it.isFile && !it.name.endsWith(".tmp") } ?: emptyList()

    /**
     * 容量守卫：超过上限时按 LRU（lastModified）淘汰至上限的 80%。
     */
    private fun trimIfNeeded() {
        val files = entries()
        var size = 0L; for (f in files) {
            size += f.length()
        }
        // Nothing is removed while the total stays at or under the limit.
        if (size <= maxBytes) return
        // Example: maxBytes 1000 and four 300-byte files (1200) give a target of 800; the oldest
        // is deleted (900), then the next (600), and the loop stops.
        val target = (maxBytes * 0.8).toLong()
        for (f in files.sortedBy { it.lastModified() }) {
            if (size <= target) break
            size -= f.length(); f.delete()
        }
    }
}
