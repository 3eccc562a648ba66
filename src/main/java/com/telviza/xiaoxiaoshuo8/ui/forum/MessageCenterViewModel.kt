package com.telviza.xiaoxiaoshuo8.ui.forum

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telviza.xiaoxiaoshuo8.data.ForumRepository

class MessageCenterViewModel(
    repo: ForumRepository,
    savedState: SavedStateHandle,
) : ViewModel() {
    /**
     * Counts are kept in saved state so they survive process recreation. Private messages start
     * with 3 visible and 0 pages. Notices use the section's own default visible count.
     */
    val privateMessages = MessageSection(
        scope = viewModelScope,
        initialVisible = savedState["message_center_visible_pm"] ?: 3,
        saveVisible = { savedState["message_center_visible_pm"] = it },
        initialPages = savedState["message_center_pm_pages"] ?: 0,
        savePages = { savedState["message_center_pm_pages"] = it },
        fetch = repo::pmList,
        collapsed = { PostBody.collapse(it) },
    )
    val notices = MessageSection(
        scope = viewModelScope,
        initialPages = savedState["message_center_notice_pages"] ?: 0,
        savePages = { savedState["message_center_notice_pages"] = it },
        fetch = repo::notices,
        collapsed = { repo.collapseNotice(it) },
        marker = repo::markNoticesRead,
    )

    /**
     * Runs once per ViewModel, so configuration changes do not refetch.
     */
    init {
        privateMessages.request(refresh = true)
        notices.request(refresh = true)
    }
}
