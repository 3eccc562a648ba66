/*
 * Finds the thread page that contains a requested floor number. It fetches pages on demand through
 * the caller's suspend function, starting at page 1 and narrowing the page range until the floor
 * is seen or ruled out.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import com.telviza.xiaoxiaoshuo8.model.ThreadPage

object FloorLocator {
    // Binary search over the thread's pages for the page that holds the given floor number.
    suspend fun locate(
        floor: Int,
        fetch: suspend (Int) -> ThreadPage,
    ): ThreadPage? {
        // Floors start at 1, so zero or negative input returns null without fetching anything.
        if (floor < 1) return null
        var first = fetch(1)
        var low = 1
        var high = first.totalPages
        while (low <= high) {
            val numbers = first.posts.mapNotNull { it.floor.trim().toIntOrNull() }
            if (floor in numbers) return first
            if (numbers.isEmpty()) return null
            val current = first.page
            // The midpoint of the narrowed range comes next. A floor that falls between a page's
            // smallest and largest numbers but is absent returns null.
            val next = when {
                floor < numbers.min() -> {
                    high = current - 1
                    low + (high - low) / 2
                }
                floor > numbers.max() -> {
                    low = current + 1
                    low + (high - low) / 2
                }
                else -> return null
            }
            if (next !in low..high) return null
            first = fetch(next)
        }
        return null
    }
}
