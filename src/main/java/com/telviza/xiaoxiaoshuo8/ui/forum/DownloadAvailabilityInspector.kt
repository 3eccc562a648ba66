package com.telviza.xiaoxiaoshuo8.ui.forum

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import com.telviza.xiaoxiaoshuo8.data.local.AttachmentDownloadRecord
import java.io.File

/** Whether a recorded download can still be opened. */
class DownloadAvailabilityInspector(private val context: Context) {
    /**
     * A record with a content URI is checked in the media store, one with an absolute path on disk;
     * a relative public path without a URI (older records) can't be checked and counts as legacy.
     */
    fun inspect(record: AttachmentDownloadRecord): DownloadAvailability {
        val uri = record.contentUri
        val present = when {
            uri != null -> runCatching {
                context.contentResolver.query(Uri.parse(uri), arrayOf(MediaStore.MediaColumns._ID), null, null, null)
                    ?.use { it.moveToFirst() } == true
            }.getOrDefault(false)
            record.path.startsWith("/") -> File(record.path).isFile
            else -> return DownloadAvailability.LEGACY
        }
        return if (present) DownloadAvailability.AVAILABLE else DownloadAvailability.UNAVAILABLE
    }
}
