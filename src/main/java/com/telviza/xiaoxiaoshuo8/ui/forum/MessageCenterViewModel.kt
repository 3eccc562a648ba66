/*
 * Keeps the two message sections in viewModelScope so they outlive the activity, and stores their
 * page counts, plus the private-message visible count, in SavedStateHandle. Both sections are
 * refreshed once when the ViewModel is created.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewModelScope
import com.telviza.xiaoxiaoshuo8.data.ForumRepository

class MessageCenterViewModel(
    repo: ForumRepository,
    savedState: SavedStateHandle,
) : ViewModel() {
    /**
     * Private messages preview 3 rows and restore their visible count; the notice section keeps
     * MessageSection's defaults.
     */
    internal val privateMessages = MessageSection(
        scope = viewModelScope,
        previewSize = 3,
        initialVisibleCount = savedState["message_center_visible_pm"] ?: 3,
        saveVisibleCount = { savedState["message_center_visible_pm"] = it },
        page = savedState["message_center_pm_pages"] ?: 0,
        savePageCount = { savedState["message_center_pm_pages"] = it },
        fetch = repo::pmList,
        toRow = { PostBody.collapse(it) },
    )
    internal val notices = MessageSection(
        scope = viewModelScope,
        page = savedState["message_center_notice_pages"] ?: 0,
        savePageCount = { savedState["message_center_notice_pages"] = it },
        fetch = repo::notices,
        toRow = { repo.collapseNotice(it) },
        onAccepted = repo::markNoticesRead,
    )

    /**
     * This runs once per ViewModel, so recreating the activity does not refetch.
     */
    init {
        privateMessages.request(refresh = true)
        notices.request(refresh = true)
    }

    class Factory(private val repo: ForumRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
            MessageCenterViewModel(repo, extras.createSavedStateHandle()) as T
    }
}
