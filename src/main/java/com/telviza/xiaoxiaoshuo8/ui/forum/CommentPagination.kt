/*
 * Keeps one comment page index per post, clamping it on each read and writing the clamped value
 * back.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

/**
 * 各楼点评区的当前页（按 pid，从 0 起），每页 [PAGE_SIZE] 条。
 *
 * [entries] 里可以先放越界的页号（如 Int.MAX_VALUE 表示最后一页），[page] 读取时收回到范围内。
 */
class CommentPagination(initial: Map<String, Int>) {
    val entries: MutableMap<String, Int> = initial.toMutableMap()

    fun page(pid: String, commentCount: Int): `CommentPagination$Page` {
        // Zero comments still give one page; for example, 25 comments give 3 pages, and page 2
        // holds 5.
        val totalPages = maxOf(1, (commentCount + PAGE_SIZE - 1) / PAGE_SIZE)
        val index = (entries[pid] ?: 0).coerceIn(0, totalPages - 1)
        entries[pid] = index
        val count = (commentCount - index * PAGE_SIZE).coerceIn(0, PAGE_SIZE)
        return `CommentPagination$Page`(index, count, totalPages)
    }

    companion object {
        const val PAGE_SIZE = 10
    }
}
