package com.telviza.xiaoxiaoshuo8.ui.search

import android.text.Editable
import com.telviza.xiaoxiaoshuo8.ui.base.UiState.Empty

/** SearchActivity's keyword input: blank text resets the search. */
internal fun SearchActivity.onKeywordChanged(s: Editable?) {
    val adapter5 = this
    // Same blank-text reset as the forum search, using this view model's job and
    // generation.
    if (s?.isBlank() ?: true) {
        val viewModel3 = adapter5.viewModel
        viewModel3.job?.cancel()
        viewModel3.requestGeneration += 1L
        viewModel3.lastKeyword = ""
        viewModel3._state.value = Empty(null)
    }
    adapter5.renderState(adapter5.viewModel.state.value)
}
