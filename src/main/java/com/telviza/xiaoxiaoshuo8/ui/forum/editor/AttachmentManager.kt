/*
 * Tracks attachments uploaded while editing a forum post that no submitted post has taken yet, and
 * cleans them up on the server and on disk. Uploads register in unused by aid. remove deletes one
 * upload. submit runs the posting action, then drops local files and forgets every tracked entry.
 * dispose marks the manager closed and deletes what is left on the server. One Mutex serializes
 * these steps and guards disposed, so submit and upload fail their check once dispose has run.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum.editor

import com.telviza.xiaoxiaoshuo8.data.ForumRepository

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class AttachmentManager(
    private val repo: ForumRepository,
    private val logFailure: (String, Throwable) -> Unit,
) {
    private val lock = Mutex()
    private var disposed = false
    /**
     * Insertion-ordered map from aid to uploads not yet committed by submit; restore writes to it
     * without taking the lock.
     */
    internal val unused = linkedMapOf<String, EditorAttachment>()

    fun dispose() {
        // This scope has no tie to any caller scope, so the cleanup is not cancelled with the
        // caller; the finally cancels the scope once this one job ends.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope.launch {
            try {
                // Setting disposed and taking the snapshot under the lock keeps any later upload
                // from adding an entry the snapshot misses.
                val aids = lock.withLock {
                    disposed = true
                    unused.keys.toList()
                }
                if (aids.isEmpty()) return@launch
                // The server call runs outside the lock, and a failure for one aid goes to
                // logFailure.
                repo.deleteUnusedAttachments(aids) { aid, error -> logFailure(aid, error) }
                lock.withLock {
                    aids.forEach { aid -> unused.remove(aid)?.deleteLocal() }
                }
            } finally {
                scope.cancel()
            }
        }
    }

    suspend fun remove(
        mode: EditorMode,
        attachment: EditorAttachment,
    ) {
        lock.withLock {
            check(!attachment.existing) { "Existing post attachments are not unused uploads" }
            repo.deleteAttachment(
                attachment.aid,
                if (mode is EditorMode.NewThread) "" else mode.id,
                (mode as? EditorMode.Edit)?.pid ?: "",
            )
            unused.remove(attachment.aid)
            attachment.deleteLocal()
        }
    }

    suspend fun <T> submit(action: suspend () -> T): T =
        lock.withLock {
            check(!disposed)
            // Local copies are dropped only if action returns; if it throws, the entries stay
            // tracked for dispose.
            action().also {
                unused.values.forEach { it.deleteLocal() }
                unused.clear()
            }
        }

    suspend fun upload(
        source: () -> AttachmentSource.Prepared,
        mode: EditorMode,
    ): EditorAttachment {
        val currentContext = currentCoroutineContext()
        // Not cancellable, so an upload that finishes after the caller was cancelled can still be deleted again.
        return withContext(NonCancellable) {
            val uploaded = withContext(Dispatchers.IO) {
                lock.withLock {
                    check(!disposed)
                    // source() runs inside the lock on the IO dispatcher, so preparing a file is
                    // serialized with the other operations.
                    val prepared = source()
                    try {
                        val aid = repo.uploadAttachment(
                            fid = if (mode is EditorMode.NewThread) mode.id else "",
                            tid = if (mode !is EditorMode.NewThread) mode.id else "",
                            file = prepared.file,
                            name = prepared.name,
                            mime = prepared.mime,
                            image = prepared.image,
                            pid = (mode as? EditorMode.Edit)?.pid ?: "",
                        )
                        EditorAttachment(
                            aid = aid,
                            filename = prepared.name,
                            isImage = prepared.image,
                            localPath = prepared.file.absolutePath,
                            size = prepared.file.length(),
                        ).also { unused[aid] = it }
                    } catch (e: Throwable) {
                        // The prepared file is deleted before rethrowing, and nothing is added to
                        // unused.
                        prepared.file.delete()
                        throw e
                    }
                }
            }
            // currentContext was captured outside NonCancellable, so this checks the caller's job.
            // If the caller was cancelled during the upload, the upload is removed again and
            // ensureActive throws, so the caller never receives it.
            if (currentContext[Job]?.isActive == false) {
                runCatching { remove(mode, uploaded) }
                    .exceptionOrNull()?.let { logFailure(uploaded.aid, it) }
                currentContext.ensureActive()
            }
            uploaded
        }
    }

    fun restore(items: List<EditorAttachment>) {
        // Attachments already on the post are skipped, which matches the check in remove.
        items
            .filterNot { it.existing }
            .forEach { unused[it.aid] = it }
    }

    companion object {
        private fun EditorAttachment.deleteLocal() {
            // An empty localPath means there is no local copy to delete.
            if (localPath.isNotEmpty()) File(localPath).delete()
        }
    }
}
