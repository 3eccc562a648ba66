/*
 * Describes one catalog chapter and holds regexes that recognise volume and chapter title
 * prefixes.
 */
package com.telviza.xiaoxiaoshuo8.model

/** 目录中的一章。 */
data class Chapter(
    val index: Int,
    val title: String,
    val url: String,
    /** 所属卷名；没有分卷时为空字符串。 */
    val volume: String,
) {
    /** 目录分组名；站点没有卷字段时，兜底提取“第N卷/部/册”前缀。 */
    val catalogVolume: String
        get() = volume.ifBlank {
            // With volume blank, the title "第三卷 风起" yields "第三卷"; a title without such a prefix
            // yields "".
            VOLUME_TITLE_RE.find(title)?.value?.trim().orEmpty()
        }

    /**
     * CHAPTER_TITLE_RE also accepts plainly numbered titles such as "12、" or "3 ".
     */
    companion object {
        /** 匹配标题开头的“第N卷/部/册”。 */
        val VOLUME_TITLE_RE = Regex("^\\s*第\\s*[\\d〇零一二三四五六七八九十百千万两]+\\s*[卷部册]")

        /** 常见真实章节标题前缀。 */
        val CHAPTER_TITLE_RE = Regex(
            "^\\s*(?:" +
                "第[\\d〇零一二三四五六七八九十百千万两]{1,9}[章节回卷集篇]|" +
                "序章|序言|序|楔子|番外|后记|尾声|终章|完结感言|" +
                "\\d+\\s*[~～\\.、:： ]" +
                ")"
        )
    }
}
