/*
 * Builds a ThreadViewModel for one thread id and jump post id, taking the forum repository from
 * the app container.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras

import com.telviza.xiaoxiaoshuo8.AppContainer

/** 帖子 VM 工厂:有 CreationExtras 时附带 SavedStateHandle。 */
class ThreadViewModelFactory(
    private val container: AppContainer,
    private val tid: String,
    private val jumpPid: String,
) : ViewModelProvider.Factory {
    /**
     * Path without extras: the view model gets no SavedStateHandle.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        ThreadViewModel(container.forumRepository, tid, jumpPid) as T

    /**
     * createSavedStateHandle needs the extras to carry the saved-state registry owner and view
     * model store owner.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
        ThreadViewModel(container.forumRepository, tid, jumpPid, extras.createSavedStateHandle()) as T
}
