/*
 * Holds a shelf comparator that puts the most recently added books first, by comparing b's addedAt
 * to a's.
 */
package com.telviza.xiaoxiaoshuo8.ui.shelf

import com.telviza.xiaoxiaoshuo8.model.ShelfBook

object ShelfOrderComparator {
    /** 按加入书架的时间倒序。 */
    val ByFavoriteTime = Comparator<ShelfBook> { a, b -> compareValues(b.addedAt, a.addedAt) }
}
