/*
 * Finds the first pstatus mark in a post body, with any br tags after it. It strips the mark only
 * when its text matches the edit pattern, and returns the editor and time.
 */
package com.telviza.xiaoxiaoshuo8.data.discuz

import com.telviza.xiaoxiaoshuo8.model.PostEditInfo
import org.jsoup.Jsoup

/** Reads and strips Discuz's "本帖最后由 NAME 于 TIME 编辑" mark from a post body. */
object PostEditMetadata {
    data class Extracted(val html: String, val edited: PostEditInfo?)

    private val MARK = Regex("""<i class="pstatus">(.*?)</i>(?:\s*<br\s*/?>)*""", RegexOption.DOT_MATCHES_ALL)
    private val TEXT = Regex("""本帖最后由\s*(.+?)\s*于\s*(.+?)\s*编辑""")

    fun extract(html: String): Extracted {
        /**
         * No mark, or a mark whose text is not an edit note, returns the html untouched with null.
         */
        val mark = MARK.find(html) ?: return Extracted(html, null)
        val info = TEXT.find(Jsoup.parseBodyFragment(mark.groupValues[1]).text())
            ?: return Extracted(html, null)
        return Extracted(
            html.removeRange(mark.range).trim(),
            PostEditInfo(info.groupValues[1], info.groupValues[2]),
        )
    }
}
