/*
 * Saves and restores post drafts in SharedPreferences under a caller-chosen key prefix. write and
 * read are paired: the attachment keys write emits are the ones AttachmentManifest.parse reads
 * back, and the quote keys match read's quote parsing. clear removes the same five keys write
 * sets. A read of a key that was never written gives an empty draft with no quote.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum.editor

import android.content.Context
import android.content.SharedPreferences

import com.telviza.xiaoxiaoshuo8.ui.base.decode

import org.json.JSONArray
import org.json.JSONObject

/** 发帖草稿，存于 prefs "post_drafts"，每个字段一个键：`<key>_subject` 等。 */
class PostDraftStore(val prefs: SharedPreferences) {
    /**
     * The application context is used so the store keeps no reference to an activity.
     */
    constructor(context: Context) : this(
        context.applicationContext.getSharedPreferences("post_drafts", Context.MODE_PRIVATE),
    )

    fun write(key: String, draft: PostDraft, commit: Boolean): Boolean {
        val quoteJson = draft.quote?.let { quote ->
            JSONObject().apply {
                put("bbcode", quote.bbcode)
                put("author", quote.author)
                put("preview", quote.preview)
                put("pid", quote.pid)
                put("floor", quote.floor)
                put("avatar", quote.avatar)
                // serverQuote is nested as a JSON string rather than an object, and read recovers
                // it with optString plus decode.
                quote.serverQuote?.let { reply ->
                    put("serverQuote", JSONObject()
                        .put("tid", reply.tid)
                        .put("pid", reply.pid)
                        .put("fields", JSONObject(reply.fields))
                        .toString())
                }
            }.toString()
        }
        // A draft without a quote saves an empty string rather than removing the key; read then
        // fails to parse it and yields a null quote.
        val editor = prefs.edit()
            .putString("${key}_subject", draft.subject)
            .putString("${key}_message", draft.message)
            .putString(
                "${key}_attachments",
                JSONArray(draft.attachments.map { item ->
                    JSONObject().apply {
                        put("aid", item.aid)
                        put("name", item.filename)
                        put("image", item.isImage)
                        put("path", item.localPath)
                        put("size", item.size)
                        put("existing", item.existing)
                        put("url", item.remoteUrl)
                    }
                }).toString(),
            )
            .putString("${key}_quote", quoteJson.orEmpty())
            .putBoolean("${key}_uncertain", draft.uncertain)
        // With commit the write is synchronous and its success is returned; otherwise apply queues
        // it and true is returned regardless of the later disk write.
        return if (commit) editor.commit() else {
            editor.apply()
            true
        }
    }

    /**
     * clear always commits synchronously, unlike write's apply path.
     */
    fun clear(key: String) {
        prefs.edit()
            .remove("${key}_subject")
            .remove("${key}_message")
            .remove("${key}_attachments")
            .remove("${key}_quote")
            .remove("${key}_uncertain")
            .commit()
    }

    /** Outcome of handing the quick reply's draft over to the full editor. */
    sealed interface Handoff {
        /** Handoff outcome that carries the replaced attachments. */
        data class Written(val replacedAttachments: List<EditorAttachment>) : Handoff
        object Conflict : Handoff
        object Failed : Handoff
        object Restore : Handoff
    }

    // ── 发帖草稿 ────────────────────────────────────────────────
    // 跟其它字段一样格式：JSON 数组和 quote 对象序列化成字符串存进 prefs。

    fun read(key: String): PostDraft {
        val subject = prefs.getString("${key}_subject", "") ?: ""
        val message = prefs.getString("${key}_message", "") ?: ""
        // A malformed attachment list reads back as empty instead of failing the whole draft.
        val parsedAttachments = AttachmentManifest.parse(
            prefs.getString("${key}_attachments", "[]").orEmpty(),
        )
        val attachments = when (parsedAttachments) {
            is AttachmentManifest.ParseResult.Valid -> parsedAttachments.items
            else -> emptyList()
        }
        // The quote becomes null when the key is absent, the JSON does not parse, bbcode is
        // missing, or bbcode is blank.
        val quote = prefs.getString("${key}_quote", null)?.let { raw ->
            runCatching {
                val obj = JSONObject(raw)
                DraftQuote(
                    bbcode = obj.getString("bbcode"),
                    author = obj.optString("author"),
                    preview = obj.optString("preview"),
                    pid = obj.optString("pid"),
                    floor = obj.optString("floor"),
                    avatar = obj.optString("avatar"),
                    serverQuote = obj.optString("serverQuote").decode(),
                )
            }.getOrNull()?.takeIf { it.bbcode.isNotBlank() }
        }
        val uncertain = prefs.getBoolean("${key}_uncertain", false)
        return PostDraft(subject = subject, message = message, attachments = attachments, quote = quote, uncertain = uncertain)
    }
}
