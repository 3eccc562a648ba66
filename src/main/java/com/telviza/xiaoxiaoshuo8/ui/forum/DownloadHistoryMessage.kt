/*
 * Outcomes shown to the user on the download history screen. Removed and Restored carry how many
 * records were affected.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

sealed interface DownloadHistoryMessage {
    object Failed : DownloadHistoryMessage

    data class Removed(val count: Int) : DownloadHistoryMessage

    data class Restored(val count: Int) : DownloadHistoryMessage
}
