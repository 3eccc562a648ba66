/*
 * Editor text plus pending-image markers, each standing on one character at a recorded offset.
 * Changes go through edit, which returns a new body and keeps, shifts or drops the markers.
 * content removes the marker characters from the text.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum.editor

data class EditorBody(
    val text: String = "",
    val pendingImages: List<PendingImage> = emptyList(),
) {
    val content: String
        get() {
            var body = this
            // Removes markers from the highest offset down so each removal leaves lower offsets
            // valid; markers at 2 and 5 lose index 5 first.
            pendingImages.sortedByDescending { it.position }.forEach { pending ->
                body = body.edit(pending.position, replacedLength = 1, inserted = "")
            }
            return body.text
        }

    fun edit(start: Int, replacedLength: Int, inserted: String): EditorBody {
        val end = start + replacedLength
        val delta = inserted.length - replacedLength
        return EditorBody(
            text = text.replaceRange(start, end, inserted),
            pendingImages = pendingImages.mapNotNull { pending ->
                when {
                    // Markers inside [start, end) are dropped, and those at or after end shift by
                    // delta: replacing 2 chars at 3 with 5 chars moves a marker at 6 to 9.
                    pending.position < start -> pending
                    pending.position >= end -> PendingImage(pending.id, pending.position + delta)
                    else -> null
                }
            },
        )
    }

    data class PendingImage(
        val id: String,
        val position: Int,
    )
}
