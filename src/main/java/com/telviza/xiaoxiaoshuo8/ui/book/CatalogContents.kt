/*
 * Holds a book's chapters grouped by volume name and turns them into catalog rows on demand.
 * groupBy keeps first-appearance order, so volumes, and the chapters inside each, follow the
 * source order. Each call to rows builds a fresh list from the given collapse, cache and reading
 * sets.
 */
package com.telviza.xiaoxiaoshuo8.ui.book

import com.telviza.xiaoxiaoshuo8.model.Chapter

/**
 * 目录内容：章节按 [Chapter.catalogVolume] 分卷（卷名即卷 id，按首次出现的顺序），
 * 读取时按排序 / 折叠 / 缓存 / 阅读位置投影成 [CatalogRow]。
 */
class CatalogContents(private val chapters: List<Chapter>) {
    private val volumes: List<Pair<String, List<Chapter>>> = chapters.groupBy { it.catalogVolume }.toList()

    /** 章节所在卷的 id；章节不在目录中时为 null。 */
    fun groupId(chapterUrl: String): String? = chapters.firstOrNull { it.url == chapterUrl }?.catalogVolume

    /** 只有一个无名卷时不显示卷头；折叠的卷只留卷头。倒序时卷与卷内章节都倒过来。 */
    fun rows(descending: Boolean, collapsed: Set<String>, cachedUrls: Set<String>, readingUrl: String?): List<CatalogRow> {
        // For example, if every chapter has a blank volume they form one blank group. No header is
        // added for it, and it cannot be collapsed.
        val single = volumes.size == 1 && volumes[0].first.isBlank()
        return buildList {
            for ((id, list) in if (descending) volumes.asReversed() else volumes) {
                val expanded = single || id !in collapsed
                // The volume name is passed as both header fields. The count is the volume's full
                // chapter count even when the volume is collapsed.
                if (!single) add(CatalogRow.VolumeHeader(id, id, list.size, expanded))
                if (expanded) {
                    for (chapter in if (descending) list.asReversed() else list) {
                        add(CatalogRow.ChapterItem(chapter, chapter.url in cachedUrls, chapter.url == readingUrl))
                    }
                }
            }
        }
    }

    /** 目录内搜索用：全部展开。 */
    fun rows(descending: Boolean, cachedUrls: Set<String>, readingUrl: String?): List<CatalogRow> =
        rows(descending, emptySet(), cachedUrls, readingUrl)
}
