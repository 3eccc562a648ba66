/*
 * Screen for searching books by title or author. The keyword goes to SearchViewModel when the
 * keyboard's search action fires or a history chip is tapped. Text changes go to onKeywordChanged,
 * which resets the search when the field goes blank. Two collectors redraw the screen, one for
 * result state and one for history. renderState decides from the view model's lastKeyword whether
 * to show the history chips or the results.
 */
package com.telviza.xiaoxiaoshuo8.ui.search

import android.os.Bundle
import android.view.inputmethod.EditorInfo
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.chip.Chip
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.databinding.ActivitySearchBinding
import com.telviza.xiaoxiaoshuo8.ui.base.UiState
import com.telviza.xiaoxiaoshuo8.ui.base.collect
import com.telviza.xiaoxiaoshuo8.ui.base.container
import com.telviza.xiaoxiaoshuo8.ui.base.visible
import com.telviza.xiaoxiaoshuo8.ui.book.BookDetailActivity
import com.telviza.xiaoxiaoshuo8.ui.mall.BookListAdapter
import com.telviza.xiaoxiaoshuo8.ui.mall.BookRow

/** 书城搜索：输入书名或作者后按搜索键查找；输入为空时显示搜索历史，点历史即再搜。 */
class SearchActivity : AppCompatActivity() {
    /**
     * The view model is built with the container's book repository and a history store over the
     * application context.
     */
    val viewModel: SearchViewModel by viewModels {
        viewModelFactory { initializer { SearchViewModel(container().bookRepository, SearchHistoryStore(application)) } }
    }
    private lateinit var binding: ActivitySearchBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySearchBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.recycler.layoutManager = LinearLayoutManager(this)
        binding.recycler.adapter = BookListAdapter(container().imageLoader) { book ->
            startActivity(BookDetailActivity.intent(this, book.url, book.title))
        }
        binding.state.onRetry = { viewModel.retry() }
        // Blank text cancels the search and empties the state, so the history shows again.
        binding.searchInput.doAfterTextChanged { onKeywordChanged(it) }
        binding.searchInput.setOnEditorActionListener { view, actionId, _ ->
            val keyword = view.text.toString().trim()
            // Returning false for other actions or an empty trimmed keyword leaves the key to the
            // system's default handling.
            if (actionId != EditorInfo.IME_ACTION_SEARCH || keyword.isEmpty()) return@setOnEditorActionListener false
            viewModel.search(keyword)
            true
        }
        collect(viewModel.state, ::renderState)
        // The chips are rebuilt from scratch on each history emission.
        collect(viewModel.history) { history ->
            binding.historyGroup.removeAllViews()
            history.forEach { keyword ->
                binding.historyGroup.addView(Chip(this).apply {
                    text = keyword
                    // setText triggers the text watcher, but the keyword is not blank, so it does
                    // not reset before the search starts.
                    setOnClickListener { binding.searchInput.setText(keyword); viewModel.search(keyword) }
                })
            }
            // Visibility of the history depends on state as well, so the screen is redrawn after
            // the chips change.
            renderState(viewModel.state.value)
        }
    }

    /** 还没搜（关键字为空）时只显示历史；否则显示结果或加载、空、错误状态。 */
    fun renderState(state: UiState<List<BookRow>>) {
        // Idle follows the view model's last searched keyword, not the text currently in the
        // field.
        val idle = viewModel.lastKeyword.isBlank()
        binding.historyGroup.visible(idle)
        if (idle) {
            binding.state.visible(false)
            binding.recycler.visible(false)
            return
        }
        // A state with no content submits an empty list, which clears old results.
        binding.state.render(state, binding.recycler, getString(R.string.search_empty))
        (binding.recycler.adapter as BookListAdapter).submitList(state.contentOrNull.orEmpty())
    }
}
