package com.telviza.xiaoxiaoshuo8.ui.forum

import com.telviza.xiaoxiaoshuo8.model.ForumPost
import com.telviza.xiaoxiaoshuo8.model.ThreadPage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Locator for a quoted post.  Uses the quote header's "<author> 发表于 <time>"
 * to find which page of the thread holds the post, by a binary search over the
 * pages that loads the midpoint page of the remaining span through [load].
 *
 * Returns null (declines) when the time can't be parsed, a post on a page has
 * no usable time key, the target falls between pages, or it isn't found.
 *
 * Time is compared at minute granularity (first 5 numeric fields: y,m,d,h,min).
 * Post epochs are formatted with [SITE_TIME], with the rendered text as a fallback.
 */
object QuoteLocator {

    data class Target(val author: String, val time: List<Int>)  // time = [y,m,d,h,min]

    private val TIME_NUM = Regex("""\d+""")
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own. The fixed GMT+08:00 keeps
     * keys independent of the device zone.
     */
    private val SITE_TIME = object : ThreadLocal<SimpleDateFormat>() {
        override fun initialValue(): SimpleDateFormat =
            SimpleDateFormat("yyyy-M-d H:mm", Locale.ROOT).apply {
                timeZone = TimeZone.getTimeZone("GMT+08:00")
            }
    }

    fun target(header: String): Target? {
        val cut = header.indexOf("发表于")
        // -1 means no marker, and 0 means nothing before it to use as author.
        if (cut <= 0) return null
        val author = header.substring(0, cut).trim()
        if (author.isBlank()) return null
        // 3 skips the three-character marker.
        val key = minuteKey(header.substring(cut + 3)) ?: return null
        return Target(author, key)
    }

    /**
     * Keeps the first five numbers, so "1-2-3 4:05" gives [1,2,3,4,5]. Fewer than five gives null.
     * A digit run beyond Int range throws.
     */
    fun minuteKey(time: String): List<Int>? =
        TIME_NUM.findAll(time).map { it.value.toInt() }.toList().take(5).takeIf { it.size >= 5 }

    private fun compare(a: List<Int>, b: List<Int>): Int {
        val n = minOf(a.size, b.size)
        for (i in 0 until n) {
            val c = a[i].compareTo(b[i])
            if (c != 0) return c
        }
        return a.size.compareTo(b.size)
    }

    private fun postKey(p: ForumPost): List<Int>? {
        val epoch = p.timeEpoch
        // timeEpoch is in seconds. Zero or negative skips formatting and uses timeText.
        val key = if (epoch > 0) minuteKey(SITE_TIME.get()!!.format(Date(epoch * 1000L))) else null
        return key ?: minuteKey(p.timeText)
    }

    internal fun matches(t: Target, p: ForumPost) =
        p.author == t.author && postKey(p) == t.time

    /**
     * Returns the page [ThreadPage] and pid for the target post, or null to
     * decline.  [load] fetches the given page of the thread.
     */
    suspend fun locate(target: Target, load: suspend (Int) -> ThreadPage): Pair<ThreadPage, String>? {
        var loaded = load(1)
        var lo = 1
        var hi = maxOf(1, loaded.totalPages)   // 0 → treat as 1 so no empty search range
        while (lo <= hi) {
            val posts = loaded.posts
            if (posts.isEmpty()) return null
            // A match is checked before keys are built, so a matching post is still returned when
            // another post on the page has no key.
            posts.firstOrNull { matches(target, it) }?.let { return loaded to it.pid }

            // Range: per-page time extent.  Any unparseable/missing key → decline.
            val keys = posts.map { postKey(it) ?: return null }
            var minK = keys.first(); var maxK = keys.first()
            for (k in keys) {
                if (compare(k, minK) < 0) minK = k
                if (compare(k, maxK) > 0) maxK = k
            }

            // When the page's latest key equals the target, try the next page
            // before applying binary-search decisions.
            if (maxK == target.time && loaded.page < loaded.totalPages) {
                // Posts sharing the target's minute can run past the page end. Without this check,
                // a target equal to maxK counts as inside this page's range and is declined.
                val next = load(loaded.page + 1)
                next.posts.firstOrNull { matches(target, it) }?.let { return next to it.pid }
            }

            // Assumes pages are in ascending time order. The new bound comes from loaded.page, the
            // page actually returned, not from mid.
            if (compare(target.time, maxK) > 0) {
                lo = loaded.page + 1               // target is after this page → later
            } else if (compare(target.time, minK) < 0) {
                hi = loaded.page - 1               // before this page → earlier
            } else return null                     // within this page's range but not found → decline
            if (lo > hi) return null
            // Written this way so lo + hi cannot overflow; lo 3, hi 8 gives 5.
            val mid = lo + (hi - lo) / 2
            loaded = load(mid)
        }
        return null                                // not found on the sorted pages → decline
    }
}
