/*
 * Flattened catalog rows: a sealed pair of volume header and chapter item, each exposing a key and
 * title so a list can render both kinds uniformly.
 */
package com.telviza.xiaoxiaoshuo8.ui.book

import com.telviza.xiaoxiaoshuo8.model.Chapter

/**
 * 目录展示行：扁平化后的一项 —— 要么是卷分隔条，要么是章节。
 * 章节行携带"是否已缓存 / 是否阅读位置"两个运行期标记。
 */
sealed interface CatalogRow {
    /** 行的稳定 Key。 */
    val key: String
    val title: String

    /** 卷分隔条；[expanded] 表示该卷是否展开；[chapterCount] 为该卷章节总数。 */
    data class VolumeHeader(
        val id: String,
        override val title: String,
        val chapterCount: Int,
        val expanded: Boolean,
    ) : CatalogRow {
        /**
         * The prefix keeps volume keys apart from chapter keys, which are chapter URLs.
         */
        override val key: String get() = "volume:$id"
    }

    /**
     * 章节行。[key] 用 [Chapter.url]。
     */
    data class ChapterItem(
        val chapter: Chapter,
        val isCached: Boolean,
        val isReading: Boolean,
    ) : CatalogRow {
        override val key: String get() = chapter.url
        override val title: String get() = chapter.title
    }
}
