/*
 * Text-change hooks that refresh three forum screens. The download history list re-renders and
 * jumps to its top. The forum list drops back to an Empty search state when its input goes blank
 * in Search mode. The post editor copies the typed subject into its view model state and saves a
 * draft.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.text.Editable
import androidx.recyclerview.widget.RecyclerView
import com.telviza.xiaoxiaoshuo8.ui.base.UiState.Empty
import kotlinx.coroutines.flow.update

// After-text-changed handlers of the forum screens' inputs.

/** DownloadHistoryActivity's search box. */
internal fun DownloadHistoryActivity.onSearchChanged() {
    render()
    binding.list.scrollToPosition(0)
}

/** ForumListActivity's search input. */
internal fun ForumListActivity.onSearchChanged(s: Editable?) {
    // A null Editable counts as blank, so it also resets the search.
    if (s?.isBlank() ?: true) {
        if (viewModel._mode.value == ForumListMode.Search) {
            viewModel.loadJob?.cancel()
            viewModel.loadGeneration += 1L
            viewModel.keyword = ""
            viewModel._state.value = Empty()
        }
    }
    renderState(viewModel.state.value)
}

/** PostEditorActivity's subject input. */
internal fun PostEditorActivity.onSubjectChanged(s: Editable?) {
    // Changes that arrive while rendering is true are dropped, so nothing is stored and no draft
    // is saved.
    if (!rendering) {
        val text = s.toString()
        // The subject is only stored once the editor reports input ready and the subject editable;
        // otherwise the typed text is ignored.
        if (viewModel._state.value.inputReady && viewModel._state.value.subjectEditable) {
            viewModel._state.update {
                it.copy(
                    subject = text,
                    error = null,
                )
            }
            viewModel.saveDraft(false)
        }
    }
}
