/*
 * Message kind carrying a count. Equality compares counts only between Restored objects, so
 * Restored(2) and Removed(2) differ even though both hash to 2, which is the count itself.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum;

public final class DownloadHistoryMessage$Restored implements DownloadHistoryMessage {

    public final int count;

    public DownloadHistoryMessage$Restored(int count) {
        this.count = count;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DownloadHistoryMessage$Restored)) return false;
        final DownloadHistoryMessage$Restored that = (DownloadHistoryMessage$Restored) other;
        return this.count == that.count;
    }

    @Override
    public int hashCode() {
        return count;
    }

    @Override
    public String toString() {
        return "Restored(" + "count=" + count + ")";
    }
}
