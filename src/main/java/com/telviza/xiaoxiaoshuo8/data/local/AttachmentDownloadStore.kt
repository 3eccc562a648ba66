/*
 * Keeps the download list in a StateFlow and on disk as a JSON array. load fills the flow once at
 * construction. record merges a new entry and hands the list to commit. commit writes a temp file,
 * renames it over the real one and only then publishes the list.
 */
package com.telviza.xiaoxiaoshuo8.data.local

import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/** Newest download first. */
val downloadRecords: Comparator<AttachmentDownloadRecord> = compareByDescending { it.savedAt }

/** 附件下载记录：存在一个 JSON 文件里，最新的在前，最多 200 条。 */
class AttachmentDownloadStore(private val file: File) {
    /** Held while reading and committing the list, so remove and undo see one consistent list. */
    val lock = Any()

    /**
     * Runs during construction; a missing or unreadable file starts an empty list.
     */
    private val _records = MutableStateFlow(load())
    val records: StateFlow<List<AttachmentDownloadRecord>> = _records.asStateFlow()

    val current: List<AttachmentDownloadRecord> get() = _records.value

    /** Adds [record] in front; an earlier record of the same url and file name is replaced. */
    @Throws(IOException::class)
    fun record(record: AttachmentDownloadRecord) = synchronized(lock) {
        // Any entry with the same url and filename is dropped first; the list is then sorted by
        // savedAt, newest first, and cut to 200, so an entry older than the 200 newest vanishes at
        // once.
        commit((current.filterNot { it.url == record.url && it.filename == record.filename } + record)
            .sortedWith(downloadRecords).take(200))
    }

    /**
     * Writes the list exactly as given, with no sorting or trimming, so callers pick the order and
     * length.
     */
    @Throws(IOException::class)
    fun commit(records: List<AttachmentDownloadRecord>) = synchronized(lock) {
        val json = JSONArray(records.map {
            JSONObject().put("aid", it.aid).put("filename", it.filename).put("size", it.size)
                .put("savedAt", it.savedAt).put("path", it.path).put("publicDir", it.publicDir)
                .put("url", it.url).put("contentUri", it.contentUri)
        })
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(json.toString())
        // A failed rename throws before the flow changes, so observers keep the previous list.
        if (!tmp.renameTo(file)) throw IOException("Cannot write $file")
        _records.value = records
    }

    /**
     * Empty aid or contentUri become null; an entry missing filename, savedAt, path or url makes
     * the whole load fall back to empty.
     */
    private fun load(): List<AttachmentDownloadRecord> = runCatching {
        val json = JSONArray(file.readText())
        (0 until json.length()).map { json.getJSONObject(it) }.map {
            AttachmentDownloadRecord(
                it.optString("aid").takeIf { aid -> aid.isNotEmpty() }, it.getString("filename"), it.optLong("size"),
                it.getLong("savedAt"), it.getString("path"), it.optBoolean("publicDir"), it.getString("url"),
                it.optString("contentUri").takeIf { uri -> uri.isNotEmpty() },
            )
        }
    }.getOrDefault(emptyList())
}
