/*
 * Value describing one page of comments by its index, its count and the total page count; equals
 * compares all three ints, and hashCode folds them in the same order.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum;

public final class CommentPagination$Page {

    public final int index;
    public final int count;
    public final int totalPages;

    public CommentPagination$Page(int index, int count, int totalPages) {
        this.index = index;
        this.count = count;
        this.totalPages = totalPages;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CommentPagination$Page)) return false;
        final CommentPagination$Page that = (CommentPagination$Page) other;
        if (this.index != that.index) return false;
        if (this.count != that.count) return false;
        return this.totalPages == that.totalPages;
    }

    @Override
    public int hashCode() {
        // For index 2, count 20 and totalPages 5, the hash is (2*31+20)*31+5 = 2547.
        int result = index;
        result = 31 * result + count;
        result = 31 * result + totalPages;
        return result;
    }

    @Override
    public String toString() {
        return "Page("
                + "index=" + index
                + ", count=" + count
                + ", totalPages=" + totalPages
                + ")";
    }
}
