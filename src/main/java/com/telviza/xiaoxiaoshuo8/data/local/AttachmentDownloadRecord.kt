package com.telviza.xiaoxiaoshuo8.data.local

/** A downloaded attachment and its local metadata. */
data class AttachmentDownloadRecord(
    val aid: String?,
    val filename: String,
    val size: Long,
    val savedAt: Long,
    val path: String,
    val publicDir: Boolean,
    val url: String,
    /** Content URI of the saved file, if any. */
    val contentUri: String?,
) {
    /** Identity key built from url, filename, save time, path and content URI. */
    val key: String
        get() = listOf(url, filename, savedAt.toString(), path, contentUri.orEmpty())
            .joinToString("\u0000")
}
