/*
 * Message kind carrying a count. Two Removed messages are equal when their counts match, and the
 * count itself is the hash, so Removed(3) hashes to 3. It never equals a Restored message with the
 * same count.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum;

public final class DownloadHistoryMessage$Removed implements DownloadHistoryMessage {

    public final int count;

    public DownloadHistoryMessage$Removed(int count) {
        this.count = count;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DownloadHistoryMessage$Removed)) return false;
        final DownloadHistoryMessage$Removed that = (DownloadHistoryMessage$Removed) other;
        return this.count == that.count;
    }

    @Override
    public int hashCode() {
        return count;
    }

    @Override
    public String toString() {
        return "Removed(" + "count=" + count + ")";
    }
}
