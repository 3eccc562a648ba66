/*
 * Checks that ShelfStore.applyUpdateCheck needs a recorded baseline, refuses a shrinking chapter
 * count, and sets the notification flag only for non-silent checks.
 */
package com.telviza.xiaoxiaoshuo8.data.local

import com.telviza.xiaoxiaoshuo8.model.Book
import com.telviza.xiaoxiaoshuo8.model.ShelfBook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ShelfStoreTest {
    @Test
    fun updateNeedsBaselineAndNoShrink() {
        val store = ShelfStore(RuntimeEnvironment.getApplication())
        val book = Book("u", "书", cover = "")
        store.add(ShelfBook(book, 1L, 1L, 0, "", false, false))
        // The first check only records count 3 as the baseline and reports no update. A drop to 2
        // afterwards is refused as well.
        assertFalse(store.applyUpdateCheck(book, 3, "c3", silent = false))
        assertFalse(store.applyUpdateCheck(book, 2, "c2", silent = false))
        // The same count of 2 with a new latest chapter counts as an update. silent = true sets
        // hasUpdate but leaves pendingNotification false.
        assertTrue(store.applyUpdateCheck(book, 2, "c2b", silent = true))
        assertEquals(true to false, store["u"]!!.let { it.hasUpdate to it.pendingNotification })
        assertTrue(store.applyUpdateCheck(book, 3, "c3", silent = false))
        assertTrue(store["u"]!!.pendingNotification)
        // A book that is not on the shelf reports false.
        assertFalse(store.applyUpdateCheck(Book("v", "别的", cover = ""), 9, "c9", silent = false))
    }
}
