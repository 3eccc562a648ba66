/*
 * Shows one book's detail screen and forwards the user's actions to BookDetailViewModel, which is
 * keyed by the url extra. Five flows from the view model drive the UI through collect: load state,
 * shelf membership, download state, and the one-off export file and export error. The
 * reading-progress label is instead read from bookRepository on every resume. What the download
 * button does depends on the current download state, and the read button does nothing until
 * content has loaded.
 */
package com.telviza.xiaoxiaoshuo8.ui.book

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.databinding.ActivityBookDetailBinding
import com.telviza.xiaoxiaoshuo8.model.BookDetail
import com.telviza.xiaoxiaoshuo8.ui.base.UiState
import com.telviza.xiaoxiaoshuo8.ui.base.collect
import com.telviza.xiaoxiaoshuo8.ui.base.container
import com.telviza.xiaoxiaoshuo8.ui.base.loadBookCover
import com.telviza.xiaoxiaoshuo8.ui.base.toText
import com.telviza.xiaoxiaoshuo8.ui.base.toast
import com.telviza.xiaoxiaoshuo8.ui.base.visible
import com.telviza.xiaoxiaoshuo8.ui.reader.ReaderActivity

/** 书籍详情：简介与目录入口，加入/移出书架，开始或继续阅读，离线下载与导出 TXT。extras "url"、"title"。 */
class BookDetailActivity : AppCompatActivity() {
    companion object {
        /**
         * Builds the launch intent with the two extras this activity reads. The title only fills
         * the toolbar until the detail loads.
         */
        fun intent(context: Context, bookUrl: String, title: String): Intent =
            Intent(context, BookDetailActivity::class.java).putExtra("url", bookUrl).putExtra("title", title)
    }

    /**
     * A missing url extra becomes an empty string rather than null. lazy defers reading the intent
     * until the first use.
     */
    private val bookUrl by lazy { intent.getStringExtra("url").orEmpty() }
    /**
     * The factory receives bookUrl, so the view model serves this one book for its whole lifetime.
     */
    private val viewModel: BookDetailViewModel by viewModels { BookDetailViewModel.Factory(container(), bookUrl) }
    private lateinit var binding: ActivityBookDetailBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBookDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.title = intent.getStringExtra("title").orEmpty()
        binding.toolbar.setNavigationOnClickListener { finish() }
        // Retry from the state view calls load with true.
        binding.state.onRetry = { viewModel.load(true) }
        binding.btnShelf.setOnClickListener { viewModel.toggleShelf() }
        binding.btnCatalog.setOnClickListener {
            // Passes the title currently shown, which is the loaded book's title once render has
            // run and the extras title before that.
            startActivity(Intent(this, CatalogActivity::class.java).putExtra("url", bookUrl).putExtra("title", binding.title.text.toString()))
        }
        // Does nothing until the detail has loaded, because read needs its chapter list.
        binding.btnRead.setOnClickListener { viewModel.state.value.contentOrNull?.let(::read) }
        binding.btnDownload.setOnClickListener {
            // The one button covers all download states: it cancels while a download is running or
            // processing, and exports once the book is exportable. Taps are ignored while
            // checking, and every other state starts a download.
            when (viewModel.download.value) {
                is BookDownloadState.Running, is BookDownloadState.Processing -> viewModel.cancelDownload()
                is BookDownloadState.Exportable -> viewModel.export()
                BookDownloadState.Checking -> Unit
                else -> viewModel.startDownload()
            }
        }
        collect(viewModel.state, ::render)
        collect(viewModel.inShelf) { binding.shelfLabel.setText(if (it) R.string.book_shelf_added else R.string.book_shelf_add) }
        collect(viewModel.download, ::renderDownload)
        // exportedFile and exportError are nullable, and only non-null values raise a toast.
        collect(viewModel.exportedFile) { file -> file?.let { toast(getString(R.string.book_exported, it.path)) } }
        collect(viewModel.exportError) { error -> error?.let { toast(getString(R.string.book_export_failed, it.toText(this))) } }
    }

    override fun onResume() {
        super.onResume()
        // 从阅读页回来时进度已变。
        val progress = container().bookRepository.progressOf(bookUrl)
        // This label is refreshed on every resume because progress is not observed as a flow here.
        // Null progress shows start reading; otherwise the label offers to continue and names the
        // saved chapter.
        binding.readLabel.setText(if (progress == null) R.string.book_read_start else R.string.book_read_continue)
        binding.readDesc.visible(progress != null)
        binding.readDesc.text = progress?.let { getString(R.string.book_read_from, it.chapterTitle) }
    }

    private fun render(state: UiState<BookDetail>) {
        // The state view handles loading and error against the scroll container. The fields below
        // are filled only when content is present.
        binding.state.render(state, binding.contentScroll)
        val detail = state.contentOrNull ?: return
        val book = detail.book
        binding.toolbar.title = book.title
        binding.title.text = book.title
        binding.author.text = getString(R.string.book_author, book.author)
        binding.chapterCount.text = getString(R.string.book_chapter_count, detail.chapters.size)
        // Prefers the title of the last chapter in the list and falls back to the book's
        // latestChapter when the list is empty.
        binding.latest.text = getString(R.string.book_latest, detail.chapters.lastOrNull()?.title ?: book.latestChapter)
        binding.intro.text = book.intro
        container().imageLoader.loadBookCover(binding.cover, book)
    }

    /** 接着上次读到的章节，没有进度时从第一章开始。 */
    private fun read(detail: BookDetail) {
        // Saved progress wins. With no progress, the first chapter opens, and with no chapters at
        // all nothing starts.
        val chapterUrl = container().bookRepository.progressOf(bookUrl)?.chapterUrl ?: detail.chapters.firstOrNull()?.url ?: return
        startActivity(
            Intent(this, ReaderActivity::class.java)
                .putExtra("bookUrl", bookUrl)
                .putExtra("bookTitle", detail.book.title)
                .putExtra("chapterUrl", chapterUrl),
        )
    }

    private fun renderDownload(state: BookDownloadState) {
        val progress = binding.downloadProgress
        val busy = state is BookDownloadState.Checking || state is BookDownloadState.Running || state is BookDownloadState.Processing
        progress.visible(busy)
        binding.downloadIcon.visible(!busy)
        // The indicator spins when the total is unknown (zero or less), because no fraction can be
        // drawn then; Checking always spins. For example, Running with readBytes 5,000 of
        // totalBytes 20,000 shows a fixed fraction of 0.25.
        progress.spinning = when (state) {
            is BookDownloadState.Running -> state.totalBytes <= 0
            is BookDownloadState.Processing -> state.total <= 0
            else -> busy
        }
        progress.fraction = when (state) {
            is BookDownloadState.Running -> if (state.totalBytes > 0) state.readBytes.toFloat() / state.totalBytes else 0f
            is BookDownloadState.Processing -> if (state.total > 0) state.done.toFloat() / state.total else 0f
            else -> 0f
        }
        progress.updateSpin()
        progress.invalidate()
        // Incomplete puts the missing count into its label, and Failed and the other states fall
        // back to the plain download text.
        binding.downloadLabel.text = when (state) {
            BookDownloadState.Checking -> getString(R.string.book_download_checking)
            is BookDownloadState.Running, is BookDownloadState.Processing -> getString(R.string.book_download_cancel)
            is BookDownloadState.Incomplete -> getString(R.string.book_download_missing, state.missing)
            is BookDownloadState.Exportable -> getString(R.string.book_export)
            else -> getString(R.string.book_download)
        }
    }
}
