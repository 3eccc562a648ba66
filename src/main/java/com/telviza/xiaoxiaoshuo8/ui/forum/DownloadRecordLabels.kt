/*
 * Picks a status string by availability ordinal: 0 splits by public or private directory, 1 is
 * unavailable, 2 is legacy, and any other value throws.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import com.telviza.xiaoxiaoshuo8.R

internal fun statusLabel(entry: DownloadEntry): Int = when (entry.availability.ordinal) {
    0 -> if (entry.record.publicDir) R.string.downloads_public else R.string.downloads_private
    1 -> R.string.downloads_unavailable
    2 -> R.string.downloads_legacy
    else -> throw NoWhenBranchMatchedException()
}
