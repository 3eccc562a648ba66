/*
 * Rebuilds a draft's attachment list from its JSON, all or nothing. Any non-object entry, missing
 * aid, name or image key, or bad id turns the whole result into Malformed rather than a shorter
 * list.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum.editor

import org.json.JSONArray

/** The JSON list of a draft's attachments, as PostDraftStore writes it. */
object AttachmentManifest {
    sealed interface ParseResult {
        data class Valid(val items: List<EditorAttachment>) : ParseResult

        /**
         * Stateless parse outcome.
         */
        data object Malformed : ParseResult
    }

    fun parse(json: String): ParseResult = runCatching {
        val array = JSONArray(json)
        val attachments = (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            val id = item.getString("aid")
            val numericId = id.toLongOrNull()
            // The id must parse as a positive long: "12" passes, while "0", "-3" or "abc" throw,
            // and runCatching turns that into Malformed.
            require(numericId != null && numericId > 0L)
            EditorAttachment(
                id,
                item.getString("name"),
                item.getBoolean("image"),
                item.optString("path"),
                item.optLong("size"),
                item.optBoolean("existing"),
                item.optString("url"),
            )
        }
        ParseResult.Valid(attachments)
    }.getOrElse { ParseResult.Malformed }
}
