/*
 * Extracts a ForumUserProfile from a Discuz profile page. The page is first flattened into short
 * text lines from list items, rows, paragraphs, dt/dd pairs and .tip_c blocks. Group, level,
 * points to the next level and the stat counts are then matched by regex. Structural markup is
 * preferred (usergroup links, Rank: titles, .tns cells, the .pbr2 bar), and the lines are the
 * fallback. The username is not read from the page; fallbackName is used.
 */
package com.telviza.xiaoxiaoshuo8.data.discuz

import com.telviza.xiaoxiaoshuo8.model.ForumUserProfile
import org.jsoup.nodes.Element

object DiscuzProfileParser {
    val uidPattern = Regex("""[?&]uid=(\d+)""")

    fun parse(uid: String, root: Element, fallbackName: String): ForumUserProfile {
        // Each dt is joined with a following dd so label and value share one line. Non-breaking
        // spaces become spaces, and trimmed lines outside 2..160 characters are dropped, so large
        // container rows are skipped.
        val lines = root.select("li, tr, p, dt, .tip_c").map { node ->
            if (node.normalName() == "dt") {
                "${node.text()} ${node.nextElementSibling()?.takeIf { it.normalName() == "dd" }?.text().orEmpty()}"
            } else node.text()
        }.mapNotNull { it.replace('\u00A0', ' ').trim().takeIf { value -> value.length in 2..160 } }
        val groupFromLink = root.selectFirst("a[href*=usergroup]")?.text()?.trim().orEmpty()
        val groupFromText = lines.firstNotNullOfOrNull {
            Regex("""用户组[:：]?\s*(\S+)""").find(it)?.groupValues?.get(1)
        }
        // The usergroup link text wins. A line such as '用户组：VIP' supplies 'VIP' only when that
        // link is missing or its text is blank.
        val group = groupFromLink.ifBlank { groupFromText.orEmpty() }
        val levelFromLayout = lines.firstNotNullOfOrNull {
            Regex("""(?:^|\s)等级[:：]?\s*(\S+)""").find(it)?.groupValues?.get(1)
        }
        // A title like 'Rank: 5' becomes '等级 5'. It is used only when no '等级' line matched.
        val levelFromIcon = root.select("[title^=Rank:]").firstNotNullOfOrNull {
            Regex("""Rank:\s*(\d+)""", RegexOption.IGNORE_CASE).find(it.attr("title"))
                ?.groupValues?.get(1)
        }?.let { "等级 $it" }.orEmpty()
        val level = levelFromLayout ?: levelFromIcon
        // Thousands separators are accepted: '距下一级还需 1,200 积分' gives 1200.
        val nextLevel = lines.firstNotNullOfOrNull {
            Regex("""(?:距离?下一级还需|升级还需)\D{0,4}([0-9,]+)\s*积分""")
                .find(it)?.groupValues?.get(1)?.replace(",", "")?.toIntOrNull()
        }
        // An inline style such as 'width: 45.5%' gives 45.5, which is later divided by 100 and
        // clamped to 0..1, giving 0.455.
        val percentValue = root.selectFirst(".pbr2")
            ?.attr("style")
            ?.let {
                Regex("""width\s*:\s*([0-9.]+)%""", RegexOption.IGNORE_CASE).find(it)
            }
            ?.groupValues
            ?.get(1)
            ?.toFloatOrNull()
        return ForumUserProfile(
            uid = uid,
            username = fallbackName,
            avatar = DiscuzSite.avatar(uid, "big"),
            groupName = group,
            levelText = level,
            threads = parseStat(root, lines, "已有主题|主题数|主题"),
            posts = parseStat(root, lines, "已有回帖|回帖数|发帖数|回帖|发帖"),
            credits = parseStat(root, lines, "积分"),
            nextLevelRemaining = nextLevel,
            siteCreditsProgress = percentValue?.div(100)?.coerceIn(0f, 1f)
        )
    }

    /**
     * Looks first in .tns cells whose text ends with one of the names, taking a numeric title
     * attribute or else the text of an inner a or p. Only when no cell yields a number are the
     * lines scanned for forms like '主题: 123'. The names alternation goes into the regex unescaped.
     */
    private fun parseStat(root: Element, lines: List<String>, names: String): Int? {
        root.select(".tns th, .tns td").forEach { cell ->
            if (Regex("(?:$names)$").containsMatchIn(cell.text().trim())) {
                val value = cell.select("[title]")
                    .firstNotNullOfOrNull { it.attr("title").replace(",", "").toIntOrNull() }
                    ?: cell.selectFirst("a, p")?.text()?.replace(",", "")?.toIntOrNull()
                // A matching cell without a number does not end the search; the next cell is
                // tried.
                if (value != null) return value
            }
        }
        val colon =
            Regex("""(?:$names)[:：]?\s*([0-9][0-9,]*)""")
        return lines.firstNotNullOfOrNull {
            colon.find(it)?.groupValues?.get(1)?.replace(",", "")?.toIntOrNull()
        }
    }
}
