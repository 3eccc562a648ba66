/*
 * Holds what one forum list row shows, where a tap should lead, and its favorite id.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import com.telviza.xiaoxiaoshuo8.R

/**
 * A blank favoriteId means the row is not a favorite; iconRes defaults to the forum icon.
 */
data class ForumListRow(
    val id: String,
    val primary: String,
    val secondary: String,
    val preview: String = "",
    val iconRes: Int? = R.drawable.ic_forum,
    val avatar: String? = null,
    val avatarFallback: String = "",
    val unread: Boolean = false,
    val targetTid: String? = null,
    val targetPid: String? = null,
    val targetUid: String? = null,
    val targetName: String = "",
    val favoriteId: String = "",
)
