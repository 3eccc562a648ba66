package com.telviza.xiaoxiaoshuo8.ui.book

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.telviza.xiaoxiaoshuo8.AppContainer
import com.telviza.xiaoxiaoshuo8.core.AppError
import com.telviza.xiaoxiaoshuo8.data.BookRepository
import com.telviza.xiaoxiaoshuo8.data.OfflineDownloadManager
import com.telviza.xiaoxiaoshuo8.data.OfflineDownloadState
import com.telviza.xiaoxiaoshuo8.data.local.OfflineBook
import com.telviza.xiaoxiaoshuo8.model.BookDetail
import com.telviza.xiaoxiaoshuo8.ui.base.UiState
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

/**
 * Book detail screen state: the detail load, this book's offline download/export state and its
 * shelf membership.
 */
class BookDetailViewModel(
    private val repo: BookRepository,
    private val downloads: OfflineDownloadManager,
    private val bookUrl: String,
) : ViewModel() {
    private val _state = MutableStateFlow<UiState<BookDetail>>(UiState.Loading)
    val state: StateFlow<UiState<BookDetail>> = _state.asStateFlow()

    /** What this book's offline file currently is — see [BookDownloadState]. */
    private val _download = MutableStateFlow<BookDownloadState>(BookDownloadState.Idle)
    val download: StateFlow<BookDownloadState> = _download.asStateFlow()

    /** Set on each successful export. */
    private val _exportedFile = MutableStateFlow<File?>(null)
    val exportedFile: StateFlow<File?> = _exportedFile.asStateFlow()

    private val _downloadError = MutableStateFlow<String?>(null)
    val downloadError: StateFlow<String?> = _downloadError.asStateFlow()

    /** The last export failure. */
    private val _exportError = MutableStateFlow<AppError?>(null)
    val exportError: StateFlow<AppError?> = _exportError.asStateFlow()

    /**
     * Missing-chapter count from the last export that was refused because the offline store
     * doesn't hold every chapter yet.
     */
    private val _downloadIncomplete = MutableStateFlow(0)
    val downloadIncomplete: StateFlow<Int> = _downloadIncomplete.asStateFlow()

    /** Whether this book is on the shelf. */
    val inShelf: StateFlow<Boolean> = MutableStateFlow(repo.shelf.contains(bookUrl)).also { flow ->
        viewModelScope.launch {
            repo.shelf.books
                .map { books -> books.any { it.book.url == bookUrl } }
                .collect { flow.value = it }
        }
    }.asStateFlow()

    private var exportJob: Job? = null

    // Each load claims a new generation up front; a superseded load never commits its result.
    private var loadJob: Job? = null

    private var loadGeneration = 0L

    init {
        // The live download flow for this book, created from the offline store's persisted state
        // when none exists yet, combined with the loaded detail.
        viewModelScope.launch {
            // Shared with the download manager, so an existing flow is reused and the persisted
            // record is read only when none exists yet.
            val flow = downloads.states.getOrPut(bookUrl) {
                MutableStateFlow(downloads.store.get(bookUrl).let { book ->
                    when {
                        book == null -> OfflineDownloadState.Idle
                        book.complete -> OfflineDownloadState.Complete(book.downloaded)
                        book.state == OfflineBook.State.CANCELLED -> OfflineDownloadState.Cancelled
                        else -> OfflineDownloadState.Failed(book.error)
                    }
                })
            }.asStateFlow()
            // A reload re-emits here too, so the missing-chapter scan re-runs against each newly
            // loaded detail.
            combine(flow, _state) { download, detailState ->
                download to detailState.contentOrNull
            }.collectLatest { (download, detail) ->
                _download.value = when (download) {
                    OfflineDownloadState.Idle -> BookDownloadState.Idle
                    is OfflineDownloadState.Running ->
                        BookDownloadState.Running(download.readBytes, download.totalBytes)
                    is OfflineDownloadState.Processing ->
                        BookDownloadState.Processing(download.done, download.total)
                    is OfflineDownloadState.Complete -> {
                        // Show Checking while the missing-chapter scan runs.
                        _download.value = BookDownloadState.Checking
                        // With no loaded detail yet, this leaves Checking showing until the detail
                        // arrives and the combined flow re-emits; collectLatest also cancels a
                        // scan still running when either input changes.
                        detail?.let { availability(it) } ?: return@collectLatest
                    }
                    is OfflineDownloadState.Failed -> BookDownloadState.Failed(download.error)
                    OfflineDownloadState.Cancelled -> BookDownloadState.Cancelled
                }
            }
        }
        // Runs after the collector is launched; until content arrives the detail stays null.
        load(false)
    }

    /** Scans the offline store for missing chapters; a scan error resolves to
     *  [BookDownloadState.Failed]. */
    private suspend fun availability(detail: BookDetail): BookDownloadState =
        try {
            val missing = downloads.missingChapters(detail)
            if (missing == 0) BookDownloadState.Exportable(detail.chapters.size)
            else BookDownloadState.Incomplete(missing)
        } catch (c: CancellationException) {
            // Cancellation is rethrown so a cancelled scan isn't reported as Failed.
            throw c
        } catch (e: Exception) {
            BookDownloadState.Failed(e.toString())
        }

    // ── export ──────────────────────────────────────────────────────────────────

    /**
     * Re-checks completeness against the offline store before exporting; an incomplete book
     * updates the download state instead.
     */
    fun export() {
        // Only one export at a time; a call while one is running is ignored.
        if (exportJob?.isActive == true) return
        // Nothing to export until the detail has loaded.
        val detail = _state.value.contentOrNull ?: return
        exportJob = viewModelScope.launch {
            try {
                val result = availability(detail)
                if (result is BookDownloadState.Exportable) _exportedFile.value = repo.exportBookTxt(detail)
                else {
                    _download.value = result
                    // This keeps the last missing count; a later successful export does not reset
                    // it.
                    if (result is BookDownloadState.Incomplete) _downloadIncomplete.value = result.missing
                }
            } catch (c: CancellationException) {
                // Rethrown so cancelling the export job isn't recorded as an export error.
                throw c
            } catch (e: Throwable) {
                val error = e.toAppException().error
                _exportError.value = error
                // Re-scans only if the same detail instance is still loaded and nothing else has
                // replaced Exportable, so a late failure never overwrites a newer state.
                if (_state.value.contentOrNull === detail && _download.value is BookDownloadState.Exportable) {
                    _download.value = availability(detail)
                }
            }
        }
    }

    /** Adds the loaded book to the shelf, or takes it off when it is already there. */
    fun toggleShelf() {
        val detail = _state.value.contentOrNull ?: return
        if (inShelf.value) repo.removeFromShelf(bookUrl) else repo.addToShelf(detail)
    }

    /** Downloads the chapters the offline store still lacks. */
    fun startDownload() {
        downloads.start(_state.value.contentOrNull ?: return)
    }

    fun cancelDownload() = downloads.cancel(bookUrl)

    /** Both the first load and every retry: cancel, claim a generation, then commit only if no
     *  later claim has superseded this one — see [loadJob]. */
    fun load(forceRefresh: Boolean) {
        loadJob?.cancel()
        // The generation is claimed before the job starts, so a cancelled job that still finishes
        // cannot commit over the newer load.
        val generation = ++loadGeneration
        _state.value = UiState.Loading
        loadJob = viewModelScope.launch {
            try {
                val item = repo.bookDetail(bookUrl, forceRefresh)
                if (generation == loadGeneration) _state.value = UiState.Content(item, false)
            } catch (c: CancellationException) {
                // Rethrown so a load cancelled by a newer load never surfaces as an error state.
                throw c
            } catch (e: Throwable) {
                if (generation == loadGeneration) _state.value = UiState.Error(e.toAppException().error)
            }
        }
    }

    class Factory(private val container: AppContainer, private val bookUrl: String) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            BookDetailViewModel(container.bookRepository, container.offlineDownloads, bookUrl) as T
    }
}
