/*
 * Message kind with no fields and one shared INSTANCE. Equals accepts any Failed object, so the
 * fixed hashCode keeps every instance hashing alike, and toString prints just Failed.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum;

public final class DownloadHistoryMessage$Failed implements DownloadHistoryMessage {

    public static final DownloadHistoryMessage$Failed INSTANCE = new DownloadHistoryMessage$Failed();

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DownloadHistoryMessage$Failed)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return -658628497;
    }

    @Override
    public String toString() {
        return "Failed";
    }
}
