/*
 * Shows the reading history in a list fed by ReadingHistoryViewModel's state flow, with a
 * history-specific empty text and a retry that reloads. Each row resumes the book in
 * ReaderActivity at its saved chapter. Its delete button removes the row at once and shows a
 * snackbar whose undo action puts it back. ListAdapter diffs each new list against the old one,
 * matching rows by bookUrl.
 */
package com.telviza.xiaoxiaoshuo8.ui.book

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.databinding.ActivityReadingHistoryBinding
import com.telviza.xiaoxiaoshuo8.databinding.ItemReadingHistoryBinding
import com.telviza.xiaoxiaoshuo8.model.Book
import com.telviza.xiaoxiaoshuo8.model.ReadingHistoryItem
import com.telviza.xiaoxiaoshuo8.ui.base.collect
import com.telviza.xiaoxiaoshuo8.ui.base.container
import com.telviza.xiaoxiaoshuo8.ui.base.loadBookCover
import com.telviza.xiaoxiaoshuo8.ui.base.visible
import com.telviza.xiaoxiaoshuo8.ui.reader.ReaderActivity

/** 阅读历史：最近读的在前；点一行接着读，删除后可撤销。 */
class ReadingHistoryActivity : AppCompatActivity() {
    private val viewModel: ReadingHistoryViewModel by viewModels {
        viewModelFactory { initializer { ReadingHistoryViewModel(container().bookRepository) } }
    }
    /**
     * Held as a field because delete needs the root view for the snackbar; it is assigned in
     * onCreate before any row can be tapped.
     */
    private lateinit var binding: ActivityReadingHistoryBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityReadingHistoryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener { finish() }
        val adapter = HistoryAdapter()
        binding.recycler.layoutManager = LinearLayoutManager(this)
        binding.recycler.adapter = adapter
        binding.state.onRetry = { viewModel.reload(true) }
        collect(viewModel.state) { state ->
            binding.state.render(state, binding.recycler, getString(R.string.history_empty))
            // A state without content submits an empty list, which removes all rows.
            adapter.submitList(state.contentOrNull.orEmpty())
        }
    }

    override fun onRestart() {
        super.onRestart()
        // 从阅读页回来时进度已变。
        viewModel.reload(false)
    }

    private fun delete(item: ReadingHistoryItem) {
        // Removal goes through a one-item list. The undo lambda keeps that same item, so undo
        // restores it even after later lists have replaced the adapter's contents.
        viewModel.removeAll(listOf(item))
        // The count argument is always 1, because only one row can be deleted here.
        Snackbar.make(binding.root, getString(R.string.history_deleted, 1), Snackbar.LENGTH_LONG)
            .setAction(R.string.history_undo) { viewModel.restore(listOf(item)) }
            .show()
    }

    private inner class HistoryAdapter : ListAdapter<ReadingHistoryItem, HistoryAdapter.Holder>(DIFF) {
        inner class Holder(val binding: ItemReadingHistoryBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(ItemReadingHistoryBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = getItem(position)
            val b = holder.binding
            b.title.text = item.title
            b.chapter.text = item.progress.chapterTitle
            /**
             * A negative bookPercent hides the percent label, though its text is still set.
             */
            b.percent.visible(item.bookPercent >= 0)
            b.percent.text = getString(R.string.history_percent, item.bookPercent)
            /**
             * When the row has no Book, one is built from the row's URL and title with an empty
             * cover, so the loader always gets a Book.
             */
            container().imageLoader.loadBookCover(b.cover, item.book ?: Book(item.bookUrl, item.title, cover = ""))
            b.root.setOnClickListener {
                // The reader is opened with three string extras; chapterUrl comes from the saved
                // progress, so reading resumes at that chapter.
                startActivity(
                    Intent(this@ReadingHistoryActivity, ReaderActivity::class.java)
                        .putExtra("bookUrl", item.bookUrl)
                        .putExtra("bookTitle", item.title)
                        .putExtra("chapterUrl", item.progress.chapterUrl),
                )
            }
            b.btnDelete.setOnClickListener { delete(item) }
        }
    }

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<ReadingHistoryItem>() {
            // Two rows are the same book when their bookUrl matches. Any other difference, such as
            // new progress, fails the equality check and rebinds the row.
            override fun areItemsTheSame(oldItem: ReadingHistoryItem, newItem: ReadingHistoryItem) = oldItem.bookUrl == newItem.bookUrl
            override fun areContentsTheSame(oldItem: ReadingHistoryItem, newItem: ReadingHistoryItem) = oldItem == newItem
        }
    }
}
