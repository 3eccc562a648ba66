/*
 * Wraps a download entry with list-wide selection mode and per-row selection.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

data class DownloadRow(
    val entry: DownloadEntry,
    val selectionMode: Boolean,
    val selected: Boolean,
)
