/*
 * Caches one book's detail and chapter lists per JSON file named by the URL's MD5. get, put, clear
 * and sizeBytes hold the cache lock. get refreshes a file's modification time, so reading counts
 * as recent use for eviction. put writes through a temp file, then trims the oldest unpinned
 * files. The top-level helpers convert Book and Chapter to and from the stored JSON.
 */
package com.telviza.xiaoxiaoshuo8.data.local

import com.telviza.xiaoxiaoshuo8.core.md5Hex
import com.telviza.xiaoxiaoshuo8.model.Book
import com.telviza.xiaoxiaoshuo8.model.BookDetail
import com.telviza.xiaoxiaoshuo8.model.Chapter
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * 书页详情（含目录）的离线缓存，供断网时打开目录；一本书一个文件，名为书 URL 的 MD5。
 * 超过 [maxBytes] 时按最近修改时间淘汰到上限的 80%，[put] 传入的 pinned（离线下载的书）不淘汰。
 */
class CatalogCache(private val dir: File, private val maxBytes: Long) {
    /** 所有文件读写都持有这把锁。 */
    val cache = Any()

    fun get(bookUrl: String): BookDetail? = synchronized(cache) {
        val f = fileOf(bookUrl)
        // No file means not cached; a file that fails to parse also gives null and stays on disk.
        if (!f.isFile) return null
        runCatching {
            val o = JSONObject(f.readText(Charsets.UTF_8))
            // Touched only after the JSON parses, so eviction treats this book as just used.
            f.setLastModified(System.currentTimeMillis())
            BookDetail(o.getJSONObject("book").toBook(), o.getJSONArray("chapters").toChapters(), o.getJSONArray("latest").toChapters())
        }.getOrNull()
    }

    fun put(bookUrl: String, detail: BookDetail, pinned: Set<String>) {
        synchronized(cache) {
            dir.mkdirs()
            val json = JSONObject().put("book", detail.book.toJson())
                .put("chapters", detail.chapters.toJson()).put("latest", detail.latestChapters.toJson())
            val target = fileOf(bookUrl)
            val tmp = File(dir, target.name + ".tmp")
            tmp.writeText(json.toString(), Charsets.UTF_8)
            // If the rename fails the temp file is removed and any older entry stays; put reports
            // nothing.
            if (!tmp.renameTo(target)) tmp.delete()
            val files = entries()
            var size = files.sumOf { it.length() }
            // Eviction starts only above maxBytes and goes down to 80%: with maxBytes 10 MB and 12
            // MB stored, the oldest files are deleted until at most 8 MB remain.
            if (size <= maxBytes) return
            // Pinned books and the file just written are never evicted, so the total can stay
            // above the limit.
            val keep = pinned.mapTo(HashSet()) { fileOf(it).name } + target.name
            for (f in files.sortedBy { it.lastModified() }) {
                if (size <= maxBytes * 8 / 10) break
                if (f.name in keep) continue
                size -= f.length()
                f.delete()
            }
        }
    }

    fun clear() {
        synchronized(cache) { entries().forEach { it.delete() } }
    }

    fun sizeBytes(): Long = synchronized(cache) { entries().sumOf { it.length() } }

    /**
     * Only .json files count, so leftover .tmp files are neither sized nor cleared.
     */
    fun entries(): List<File> = dir.listFiles()?.filter { it.isFile && it.name.endsWith(".json") } ?: emptyList()

    private fun fileOf(bookUrl: String) = File(dir, md5Hex(bookUrl) + ".json")
}

internal fun Book.toJson(): JSONObject = JSONObject()
    .put("url", url).put("title", title).put("author", author).put("cover", cover).put("intro", intro)
    .put("latestChapter", latestChapter).put("latestTime", latestTime).put("status", status)
    .put("wordCount", wordCount)

/**
 * url is required; every other field falls back to an empty string.
 */
internal fun JSONObject.toBook() = Book(
    url = getString("url"), title = optString("title"), author = optString("author"), cover = optString("cover"),
    intro = optString("intro"), latestChapter = optString("latestChapter"), latestTime = optString("latestTime"),
    status = optString("status"), wordCount = optString("wordCount"),
)

/**
 * Each chapter is a four-element array of index, title, url and volume; toChapters reads the same
 * positions, so both must change together.
 */
private fun List<Chapter>.toJson() = JSONArray(map { JSONArray().put(it.index).put(it.title).put(it.url).put(it.volume) })

private fun JSONArray.toChapters() = (0 until length()).map { i ->
    getJSONArray(i).let { Chapter(it.getInt(0), it.getString(1), it.getString(2), it.getString(3)) }
}
