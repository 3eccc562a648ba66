package com.telviza.xiaoxiaoshuo8.model;

/**
 * Three counters for a profile. equals compares them in turn and stops at the first difference.
 */
public final class ForumProfileStats {

    public final int threads;
    public final int posts;
    public final int favorites;

    public ForumProfileStats(int threads, int posts, int favorites) {
        this.threads = threads;
        this.posts = posts;
        this.favorites = favorites;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ForumProfileStats)) return false;
        final ForumProfileStats that = (ForumProfileStats) other;
        if (this.threads != that.threads) return false;
        if (this.posts != that.posts) return false;
        return this.favorites == that.favorites;
    }

    @Override
    public int hashCode() {
        // For threads 1, posts 2 and favorites 3 the hash is (1*31+2)*31+3 = 1026.
        int result = threads;
        result = 31 * result + posts;
        result = 31 * result + favorites;
        return result;
    }

    @Override
    public String toString() {
        return "ForumProfileStats("
                + "threads=" + threads
                + ", posts=" + posts
                + ", favorites=" + favorites
                + ")";
    }
}
