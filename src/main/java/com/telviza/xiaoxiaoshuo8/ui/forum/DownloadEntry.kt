/*
 * Pairs a saved attachment download record with its current availability.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import com.telviza.xiaoxiaoshuo8.data.local.AttachmentDownloadRecord

data class DownloadEntry(
    val record: AttachmentDownloadRecord,
    val availability: DownloadAvailability,
)
