/*
 * Keeps a list of download records, each paired with a check of whether its file is available, and
 * lets the screen remove records and undo the most recent removal. Entries are recomputed when the
 * store's records change or when refreshFiles bumps a counter. The checks run on the IO
 * dispatcher, and transformLatest cancels a check that is still running when newer input arrives.
 * Remove and undo both go through mutate, which runs one operation at a time and reports results
 * on a buffered channel that is read through events.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telviza.xiaoxiaoshuo8.data.local.AttachmentDownloadRecord
import com.telviza.xiaoxiaoshuo8.ui.base.container
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.telviza.xiaoxiaoshuo8.data.local.downloadRecords
import java.util.concurrent.CancellationException

class DownloadHistoryViewModel(app: Application) : AndroidViewModel(app) {
    val store = app.container().attachmentDownloads
    val access = DownloadAvailabilityInspector(app)
    val refresh = MutableStateFlow(0)
    val busy = MutableStateFlow(false)
    val canUndo = MutableStateFlow(false)
    var removed: List<AttachmentDownloadRecord> = emptyList()
    val messages = Channel<DownloadHistoryMessage>(Channel.BUFFERED)
    val events = messages.receiveAsFlow()

    /**
     * The value is null until the first checked list is emitted.
     */
    val entries = combine(store.records, refresh) { records, _ -> records }
        .transformLatest { records ->
            val value = withContext(Dispatchers.IO) { records.map { DownloadEntry(it, access.inspect(it)) } }
            emit(value)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), null)

    fun mutate(block: suspend () -> Unit) {
        // A call made while another mutation is running is dropped, not queued.
        if (busy.value) return
        busy.value = true
        viewModelScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that clearing the view model is not reported as a
                // failure.
                throw e
            } catch (e: Exception) {
                messages.send(DownloadHistoryMessage.Failed)
            } finally {
                busy.value = false
            }
        }
    }

    fun refreshFiles() {
        // Changing the counter makes combine emit the same records again, so their files are
        // checked again.
        refresh.value = refresh.value + 1
    }

    fun remove(records: List<AttachmentDownloadRecord>) = mutate {
        val deleted = withContext(Dispatchers.IO) {
            // Holding store.lock keeps the read of current and the commit atomic against other
            // writers of the store.
            synchronized(store.lock) {
                val keys = records.map { it.key }.toSet()
                // Records are matched by key, and nothing is committed when no key matches.
                val deleted = store.current.filter { it.key in keys }
                if (deleted.isNotEmpty()) {
                    store.commit(store.current.filterNot { it.key in keys })
                }
                deleted
            }
        }
        if (deleted.isNotEmpty()) {
            removed = deleted
            canUndo.value = true
            messages.send(DownloadHistoryMessage.Removed(deleted.size))
        }
    }

    fun undo() = mutate {
        val restored = removed
        if (restored.isEmpty()) return@mutate
        val count = withContext(Dispatchers.IO) {
            synchronized(store.lock) {
                val current = store.current
                // Re-add only records not already present, then keep the list sorted and capped.
                val exists = current.map { it.url to it.filename }.toSet()
                // For example, if A and B were removed and A has since been added back, only B is
                // added.
                val add = restored
                    .filter { it.url to it.filename !in exists }
                    .distinctBy { it.url to it.filename }
                val updated = (store.current + add).sortedWith(downloadRecords).take(200)
                val added = add.map { it.key }.toSet()
                // The count is taken after sorting and the 200 cap, so any added record cut by the
                // cap is not counted.
                val count = updated.count { it.key in added }
                if (count > 0) {
                    store.commit(updated)
                }
                count
            }
        }
        // The batch is cleared even when the count is 0, so a second undo does nothing.
        removed = emptyList()
        canUndo.value = false
        messages.send(DownloadHistoryMessage.Restored(count))
    }

}
