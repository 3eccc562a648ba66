/*
 * Marker type shared by the Failed, Removed and Restored messages.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum;

public interface DownloadHistoryMessage {
}
