/*
 * Copies a picked content URI into a private temporary file and returns it with a cleaned display
 * name, a resolved MIME type and an image flag. prepare checks the provider's declared size and
 * name first. It then streams the bytes into filesDir/editor-attachments under a byte cap and, for
 * image extensions, confirms that the file decodes. Each rejection throws AppException with a site
 * error code and deletes the partial copy.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum.editor

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.webkit.MimeTypeMap
import com.telviza.xiaoxiaoshuo8.core.AppError
import com.telviza.xiaoxiaoshuo8.core.AppException
import java.io.File

internal class AttachmentSource(private val context: Context) {
    data class Prepared(val file: File, val name: String, val mime: String, val image: Boolean)

    /**
     * Any query failure, null cursor or empty result gives null rather than an error.
     */
    fun displayName(uri: Uri): String? = runCatching {
        context.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull()

    fun prepare(uri: Uri): Prepared {
        val resolver = context.contentResolver
        // Used when the provider has no display-name column or returns null for it.
        var raw = "attachment.bin"
        // -1 means the size is unknown, and the copy loop still enforces the cap in that case.
        var declaredSize = -1L
        resolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE), null, null, null)
            ?.use { c ->
                if (c.moveToFirst()) {
                    val nameIndex = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = c.getColumnIndex(android.provider.OpenableColumns.SIZE)
                    if (nameIndex >= 0) raw = c.getString(nameIndex) ?: raw
                    if (sizeIndex >= 0 && !c.isNull(sizeIndex)) declaredSize = c.getLong(sizeIndex)
                }
            }
        if (declaredSize > MAX_UPLOAD_BYTES) fail("upload_too_large")
        // Keeps only the last segment for either slash style, turns control characters into
        // underscores and keeps at most 160 characters; e.g. "a/b\c.png" becomes "c.png".
        val name = raw.substringAfterLast('/').substringAfterLast('\\').replace(Regex("""[\p{Cntrl}]"""), "_").take(160)
        if (name.isBlank()) fail("upload_invalid_name")
        // Empty when the name has no dot, and lowercased so "PHOTO.JPG" counts as an image.
        val extension = name.substringAfterLast('.', "").lowercase()
        val resolved = resolver.getType(uri) ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream"
        // The image flag depends on the extension alone, not on the resolved MIME type.
        val image = extension in IMAGE_EXTENSIONS
        val temporaryDirectory = File(context.filesDir, "editor-attachments").apply { mkdirs() }
        val temporary = File.createTempFile("editor-upload-", ".tmp", temporaryDirectory)
        try {
            resolver.openInputStream(uri).use { source ->
                if (source == null) fail("upload_unreadable")
                temporary.outputStream().use { target ->
                    var copied = 0L
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = source.read(buffer)
                        if (read < 0) break
                        copied += read
                        // Counts the bytes actually read, because the declared size can be missing
                        // or wrong, and aborts once the total passes 52428800 bytes (50 MiB).
                        if (copied > MAX_UPLOAD_BYTES) fail("upload_too_large")
                        target.write(buffer, 0, read)
                    }
                    if (copied == 0L) fail("upload_empty")
                }
            }
            // Decodes only the bounds, so an image-named file that BitmapFactory cannot measure is
            // rejected without loading its pixels.
            if (image && BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    .also { BitmapFactory.decodeFile(temporary.absolutePath, it) }
                    .run { outWidth <= 0 || outHeight <= 0 }
            ) fail("upload_invalid_type")
        } catch (error: Throwable) {
            // Removes the partial copy on every failure before rethrowing; on success the file is
            // left for the caller.
            temporary.delete()
            throw error
        }
        return Prepared(temporary, name, resolved, image)
    }

    private companion object {
        const val MAX_UPLOAD_BYTES = 52428800L
        val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "gif", "png")
        fun fail(code: String): Nothing = throw AppException(AppError.Site(code))
    }
}
