package com.telviza.xiaoxiaoshuo8.ui.forum

import com.telviza.xiaoxiaoshuo8.model.Forum

/**
 * Sealed, so a when over the row kinds must cover all three.
 */
sealed interface ForumRow {
    data class Header(val title: String) : ForumRow
    data class Announcements(val items: List<Forum>) : ForumRow
    data class Item(val forum: Forum, val first: Boolean, val last: Boolean) : ForumRow
}
