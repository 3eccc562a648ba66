package com.telviza.xiaoxiaoshuo8.ui.forum

import com.telviza.xiaoxiaoshuo8.model.Forum
import com.telviza.xiaoxiaoshuo8.model.ForumAnnouncement
import com.telviza.xiaoxiaoshuo8.model.ForumSection

/**
 * Sealed, so a when over the row kinds must cover all three.
 */
sealed interface ForumRow {
    data class Header(val title: String) : ForumRow
    data class Announcements(val items: List<ForumAnnouncement>) : ForumRow
    data class Item(val forum: Forum, val first: Boolean, val last: Boolean) : ForumRow

    /** Identity for list diffing: one carousel, a header per section title, an item per board. */
    val stableId: String
        get() = when (this) {
            is Header -> "header:$title"
            is Announcements -> "announcements"
            is Item -> "forum:${forum.fid}"
        }
}

/**
 * The forum index as list rows: the announcement carousel first (when there are announcements),
 * then each section's header and its boards; sections without boards are left out.
 */
fun List<ForumSection>.toRows(news: List<ForumAnnouncement>): List<ForumRow> = buildList {
    if (news.isNotEmpty()) add(ForumRow.Announcements(news))
    for (section in this@toRows) {
        if (section.forums.isEmpty()) continue
        add(ForumRow.Header(section.name))
        section.forums.forEachIndexed { index, forum ->
            add(ForumRow.Item(forum, first = index == 0, last = index == section.forums.lastIndex))
        }
    }
}
