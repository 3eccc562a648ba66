/*
 * A blank or null keyword cancels the running search, bumps its generation and sets the state to
 * Empty; either way the screen re-renders.
 */
package com.telviza.xiaoxiaoshuo8.ui.search

import android.text.Editable
import com.telviza.xiaoxiaoshuo8.ui.base.UiState.Empty

/** SearchActivity's keyword input: blank text resets the search. */
internal fun SearchActivity.onKeywordChanged(s: Editable?) {
    if (s?.isBlank() ?: true) {
        viewModel.job?.cancel()
        viewModel.requestGeneration += 1L
        viewModel.lastKeyword = ""
        viewModel._state.value = Empty(null)
    }
    renderState(viewModel.state.value)
}
