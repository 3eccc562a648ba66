/*
 * Value for one page of private messages, holding the message list and two counts, total and
 * perPage; all three take part in equals, hashCode and toString.
 */
package com.telviza.xiaoxiaoshuo8.model;

import androidx.annotation.NonNull;

import java.util.List;

public final class PmDetailPage {

    /**
     * Equality depends on each message's own equals.
     */
    public final @NonNull List<PmMessage> messages;
    public final int total;
    public final int perPage;

    public PmDetailPage(
            @NonNull List<PmMessage> messages,
            int total,
            int perPage) {
        this.messages = messages;
        this.total = total;
        this.perPage = perPage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        return o instanceof PmDetailPage
                && ((PmDetailPage) o).messages.equals(messages)
                && ((PmDetailPage) o).total == total
                && ((PmDetailPage) o).perPage == perPage;
    }

    @Override
    public int hashCode() {
        // The hash starts from the list's hash and folds in total, then perPage; for a list hash
        // of 0, total 12 and perPage 10 it gives (0*31+12)*31+10 = 382.
        int result = messages.hashCode();
        result = 31 * result + total;
        result = 31 * result + perPage;
        return result;
    }

    @Override
    public String toString() {
        return "PmDetailPage("
                + "messages=" + messages
                + ", total=" + total
                + ", perPage=" + perPage
                + ")";
    }
}
