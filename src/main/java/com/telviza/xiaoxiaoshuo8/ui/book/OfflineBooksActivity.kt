/*
 * Lists downloaded books and lets the reader open one or delete its offline copy.
 * OfflineBooksViewModel is built from the app container's book repository and offline downloads.
 * Its state flow drives both the state view and the list, and its event flow turns each finished
 * or failed delete into a toast. Row taps go out through the adapter callbacks: open goes to
 * BookDetailActivity, and delete goes to the view model by bookUrl.
 */
package com.telviza.xiaoxiaoshuo8.ui.book

import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.recyclerview.widget.LinearLayoutManager
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.databinding.ActivityOfflineBooksBinding
import com.telviza.xiaoxiaoshuo8.ui.base.collect
import com.telviza.xiaoxiaoshuo8.ui.base.container
import com.telviza.xiaoxiaoshuo8.ui.base.toText
import com.telviza.xiaoxiaoshuo8.ui.base.toast

/** 离线书籍：下载记录的状态与大小；点一本打开详情，可删除其离线文件。 */
class OfflineBooksActivity : AppCompatActivity() {
    private val viewModel: OfflineBooksViewModel by viewModels {
        // The factory runs only when the view model is first created for this activity; a view
        // model that survives a configuration change is reused without calling it again.
        viewModelFactory { initializer { container().let { OfflineBooksViewModel(it.bookRepository, it.offlineDownloads) } } }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityOfflineBooksBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener { finish() }
        val adapter = OfflineBookAdapter(
            onOpen = { startActivity(BookDetailActivity.intent(this, it.bookUrl, it.title)) },
            onDelete = { viewModel.delete(it.bookUrl) },
        )
        binding.recycler.layoutManager = LinearLayoutManager(this)
        binding.recycler.adapter = adapter
        binding.state.onRetry = { viewModel.reload(true) }
        collect(viewModel.state) { state ->
            binding.state.render(state, binding.recycler)
            // Any state without content submits an empty list, so stale rows are cleared while
            // loading or on error.
            adapter.submitList(state.contentOrNull.orEmpty())
        }
        collect(viewModel.events) { event ->
            when (event) {
                // Deleted is an object and is matched by equality; Failed is a class and is
                // matched by type to reach its error.
                OfflineBooksEvent.Deleted -> toast(R.string.offline_deleted)
                is OfflineBooksEvent.Failed -> toast(event.error.toText(this))
            }
        }
    }
}
