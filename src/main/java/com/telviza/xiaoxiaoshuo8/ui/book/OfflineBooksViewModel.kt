/*
 * Keeps the list of offline-downloaded books for a screen, newest update first, and lets the user
 * delete entries. Each load reads the records on the IO dispatcher and publishes Loading, Empty,
 * Content or Error through state, and every change to the download records triggers a silent
 * reload. Deletes run one after another, report their outcome as one-shot events, then refresh the
 * list.
 */
package com.telviza.xiaoxiaoshuo8.ui.book

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.telviza.xiaoxiaoshuo8.data.BookRepository
import com.telviza.xiaoxiaoshuo8.data.OfflineDownloadManager
import com.telviza.xiaoxiaoshuo8.data.local.OfflineBook
import com.telviza.xiaoxiaoshuo8.ui.base.UiState
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class OfflineBooksViewModel(
    private val repo: BookRepository,
    private val downloads: OfflineDownloadManager,
) : ViewModel() {
    private val _state = MutableStateFlow<UiState<List<OfflineBook>>>(UiState.Loading)
    val state: StateFlow<UiState<List<OfflineBook>>> = _state.asStateFlow()

    /**
     * The extra buffer lets emit return without suspending while up to four events wait for a slow
     * collector.
     */
    private val _events = MutableSharedFlow<OfflineBooksEvent>(extraBufferCapacity = 4)
    val events: SharedFlow<OfflineBooksEvent> = _events.asSharedFlow()

    /**
     * Only the newest load may publish; reload cancels the previous one so an older, slower read
     * cannot overwrite fresher results.
     */
    private var loadJob: Job? = null
    private var deleteJob: Job? = null

    init {
        reload(true)
        // Reload quietly whenever the download records change.
        viewModelScope.launch {
            downloads.recordsVersion
                .collect {
                    reload(false)
                }
        }
    }

    fun reload(showLoading: Boolean) {
        loadJob?.cancel()
        // A quiet reload keeps the current list on screen until the new result arrives.
        if (showLoading) _state.value = UiState.Loading
        loadJob = viewModelScope.launch {
            runCatching {
                val records = withContext(Dispatchers.IO) {
                    repo.offlineDownloads.store.all().sortedByDescending { it.updatedAt }
                }
                // An empty store maps to Empty rather than Content holding an empty list.
                if (records.isEmpty()) {
                    UiState.Empty(null)
                } else {
                    UiState.Content(records, false)
                }
            }
                .onSuccess { _state.value = it }
                .onFailure { throwable ->
                    if (throwable is CancellationException) throw throwable
                    _state.value = UiState.Error(throwable.toAppException().error)
                }
        }
    }

    fun delete(bookUrl: String) {
        // Starting a delete waits for any delete still running.
        val previous = deleteJob
        deleteJob = viewModelScope.launch {
            // Joining keeps two quick deletes in order, and a failed earlier delete does not stop
            // this one because its failure was caught.
            previous?.join()
            runCatching {
                repo.offlineDownloads.delete(bookUrl)
                _events.emit(OfflineBooksEvent.Deleted)
                // Reload starts its own job, so this delete finishes without waiting for the
                // refresh.
                reload(false)
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                _events.emit(OfflineBooksEvent.Failed(throwable.toAppException().error))
            }
        }
    }

}
