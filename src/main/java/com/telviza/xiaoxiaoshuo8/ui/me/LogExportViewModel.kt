/*
 * Builds a diagnostic log export in two steps: start concatenates the app's log files into a
 * snapshot file in the cache directory, and saveTo copies that snapshot to a document URI and then
 * deletes it. Progress moves through LogExportPhase values published in a StateFlow and mirrored,
 * with the snapshot file name, into SavedStateHandle, so a recreated model can tell where it
 * stopped. An export restored during Preparing or Writing is ended as interrupted, because its
 * coroutine did not survive. finish returns to Idle with a message and forgets the snapshot name,
 * so callers read pendingSnapshot before calling it.
 */
package com.telviza.xiaoxiaoshuo8.ui.me

import android.app.Application
import android.net.Uri
import android.provider.DocumentsContract
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.telviza.xiaoxiaoshuo8.R
import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LogExportViewModel(
    app: Application,
    private val savedState: SavedStateHandle
) : AndroidViewModel(app) {
    private val snapshotDir = File(app.cacheDir, "diagnostic-exports")
    private val resolver = app.contentResolver
    /**
     * The initial phase comes from the saved state, so a recreated model resumes the phase it had.
     */
    val _state = MutableStateFlow(LogExportState(restoredPhase()))
    val state: StateFlow<LogExportState> = _state.asStateFlow()

    init {
        val phase = _state.value.phase
        if (phase == LogExportPhase.Preparing || phase == LogExportPhase.Writing) {
            // The snapshot name is read before finish, because finish removes it from the saved
            // state.
            val pending = pendingSnapshot()
            finish(R.string.me_logs_export_interrupted)
            viewModelScope.launch(Dispatchers.IO) { pending?.let { runCatching { it.delete() } } }
        }
    }

    /**
     * A missing or unrecognised saved name falls back to Idle.
     */
    private fun restoredPhase() = savedState.get<String>(PHASE_KEY)
        ?.let { value -> LogExportPhase.entries.firstOrNull { it.name == value } ?: LogExportPhase.Idle }
        ?: LogExportPhase.Idle

    /** Starts an export from Idle: names the snapshot, remembers it and builds it. */
    fun start() {
        // Calls outside Idle are ignored, so a second tap cannot start a parallel export.
        if (_state.value.phase != LogExportPhase.Idle) return
        val target = File(snapshotDir, "diagnostics-${java.util.UUID.randomUUID()}.txt")
        // The name is saved before any work, so a restored model can find and delete a
        // half-written snapshot.
        savedState[SNAPSHOT_KEY] = target.name
        setPhase(LogExportPhase.Preparing)
        prepare(target)
    }

    fun prepare(target: File) {
        viewModelScope.launch {
            // The snapshot is kept only once it is ready to be saved.
            var keepSnapshot = false
            try {
                val ready = withContext(Dispatchers.IO) { prepareSnapshot(target) }
                if (ready) {
                    keepSnapshot = true
                    setPhase(LogExportPhase.Ready)
                } else {
                    finish(R.string.me_logs_empty)
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                finish(R.string.me_logs_export_failed)
            } finally {
                if (!keepSnapshot) {
                    // NonCancellable lets the deletion run even when viewModelScope has already
                    // been cancelled.
                    withContext(NonCancellable + Dispatchers.IO) { runCatching { target.delete() } }
                }
            }
        }
    }

    private suspend fun prepareSnapshot(target: File): Boolean {
        val cutoff = System.currentTimeMillis() - SNAPSHOT_MAX_AGE_MILLIS
        // Old snapshots are removed first: only names matching SNAPSHOT_NAME and older than seven
        // days (604,800,000 ms) are deleted, and deletion errors are ignored.
        snapshotDir.listFiles()
            ?.filter { it.name.matches(SNAPSHOT_NAME) && it.lastModified() < cutoff }
            ?.forEach { runCatching { it.delete() } }

        val root = File(getApplication<Application>().applicationContext.filesDir, "logs")
        // A missing logs directory means nothing to export (false, shown as me_logs_empty),
        // whereas a directory that cannot be listed throws.
        if (!root.exists()) return false
        // Sorting by name keeps the output stable: fixed-width digits make each prefix's files
        // follow numeric order.
        val files = root.listFiles()?.filter { file ->
            file.isFile &&
                file.name.matches(SOURCE_NAME) &&
                file.length() > 0
        }?.sortedBy { it.name }
            ?: throw IOException("Cannot list diagnostic logs")
        if (files.isEmpty()) return false
        if (!snapshotDir.isDirectory && !snapshotDir.mkdirs()) {
            throw IOException("Cannot create diagnostic cache")
        }

        // Each source is written as a header line, its bytes, then one newline.
        target.outputStream().buffered().use { output ->
            files.forEach { file ->
                coroutineContext.ensureActive()
                output.write("===== ${file.name} =====\n".toByteArray())
                file.inputStream().use { input ->
                    var remaining = file.length()
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    // The copy is bounded by the length seen when the loop starts, so data
                    // appended meanwhile is left out; a 10,000-byte file with an 8,192-byte buffer
                    // is read as 8,192 then 1,808 bytes.
                    while (remaining > 0) {
                        coroutineContext.ensureActive()
                        val wanted = minOf(buffer.size.toLong(), remaining).toInt()
                        val read = input.read(buffer, 0, wanted)
                        // End of stream before the expected length means the file shrank, which
                        // fails the whole export.
                        if (read < 0) throw IOException("Diagnostic source changed during export")
                        output.write(buffer, 0, read)
                        remaining -= read
                    }
                }
                output.write('\n'.code)
            }
        }
        return true
    }

    private fun finish(@StringRes message: Int) {
        savedState.remove<String>(SNAPSHOT_KEY)
        savedState[PHASE_KEY] = LogExportPhase.Idle.name
        _state.value = LogExportState(message = message)
    }

    /**
     * Only a name shaped like diagnostics-<36 characters>.txt is accepted, so the resulting File
     * sits directly inside snapshotDir.
     */
    private fun pendingSnapshot() = savedState.get<String>(SNAPSHOT_KEY)
        ?.takeIf { it.matches(SNAPSHOT_NAME) }
        ?.let { File(snapshotDir, it) }
    
    /**
     * Copies exactly source.length() bytes with the same bounded, cancellable loop as
     * prepareSnapshot.
     */
    private suspend fun copyFile(
        source: File,
        output: BufferedOutputStream
    ) {
        source.inputStream().use { input ->
            var remaining = source.length()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (remaining > 0) {
                coroutineContext.ensureActive()
                val wanted = minOf(buffer.size.toLong(), remaining).toInt()
                val read = input.read(buffer, 0, wanted)
                if (read < 0) throw IOException("Diagnostic source changed during export")
                output.write(buffer, 0, read)
                remaining -= read
            }
        }
    }

    fun saveTo(uri: Uri?, @StringRes noDestinationMessage: Int) {
        // Saving is only allowed from Choosing; other calls are ignored.
        if (_state.value.phase != LogExportPhase.Choosing) return
        // Captured before the launch, since finish clears the saved name when the coroutine ends.
        val pending = pendingSnapshot()
        setPhase(LogExportPhase.Writing)
        viewModelScope.launch {
            var saved = false
            @StringRes var message = R.string.me_logs_export_failed
            try {
                if (uri == null) {
                    message = noDestinationMessage
                } else {
                    try {
                        withContext(Dispatchers.IO) {
                            val source = pending
                                ?.takeIf { it.isFile && it.length() > 0 }
                                ?: throw IOException("Diagnostic snapshot is unavailable")
                            // Mode "wt" truncates an existing document so no old bytes remain
                            // after the copy.
                            val output = resolver.openOutputStream(uri, "wt")
                                ?.buffered()
                                ?: throw IOException("Cannot open diagnostic destination")
                            output.use { stream -> copyFile(source, stream) }
                        }
                        saved = true
                        message = R.string.me_logs_exported
                    } catch (cause: CancellationException) {
                        throw cause
                    } catch (_: Exception) {
                        message = R.string.me_logs_export_failed
                    }
                }
            } finally {
                withContext(NonCancellable + Dispatchers.IO) {
                    // A destination that was given but not fully written is deleted, including on
                    // cancellation.
                    if (uri != null && !saved) {
                        runCatching { DocumentsContract.deleteDocument(resolver, uri) }
                    }
                    // The snapshot is deleted whether or not saving succeeded, so another attempt
                    // needs a fresh start.
                    pending?.let { runCatching { it.delete() } }
                }
                finish(message)
            }
        }
    }

    fun setPhase(phase: LogExportPhase) {
        savedState[PHASE_KEY] = phase.name
        _state.value = LogExportState(phase)
    }

    private companion object {
        /**
         * Sources are files named app- plus eight digits or crash- plus eight and six digits, each
         * ending in .log.
         */
        val SOURCE_NAME = Regex("""(?:app-\d{8}|crash-\d{8}-\d{6})\.log""")
        /**
         * Matches the names built in start: a random UUID string is 36 lowercase hex digits and
         * hyphens.
         */
        val SNAPSHOT_NAME = Regex("""diagnostics-[0-9a-f-]{36}\.txt""")
        const val SNAPSHOT_MAX_AGE_MILLIS = 7L * 24L * 60L * 60L * 1000L
        const val PHASE_KEY = "log_export_phase"
        const val SNAPSHOT_KEY = "log_export_snapshot"
    }
}
