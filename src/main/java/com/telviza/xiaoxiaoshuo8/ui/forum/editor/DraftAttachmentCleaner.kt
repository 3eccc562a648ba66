/*
 * Builds a set of protected canonical paths from every draft manifest whose key ends in
 * _attachments. It then scans the root directory once and deletes old upload files that are
 * outside that set. It returns either the number of deleted files or the first malformed key.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum.editor

import java.io.File

/**
 * Deletes stale editor upload files that no draft manifest references. A malformed manifest
 * aborts the cleanup without deleting anything.
 */
internal object DraftAttachmentCleaner {
    data class DraftEntry(val key: String, val manifest: String?)

    sealed interface Result {
        data class Cleaned(val deleted: Int) : Result
        data class Aborted(val malformedKey: String) : Result
    }

    fun clean(root: File, entries: List<DraftEntry>, now: Long = System.currentTimeMillis()): Result {
        val canonicalRoot = root.canonicalFile
        val protected = mutableSetOf<String>()
        // A null manifest is parsed as an empty string.
        for (entry in entries.filter { it.key.endsWith("_attachments") }) {
            when (val parsed = AttachmentManifest.parse(entry.manifest.orEmpty())) {
                // Returns before the deletion pass, so a single bad manifest leaves every file in
                // place.
                AttachmentManifest.ParseResult.Malformed ->
                    return Result.Aborted(entry.key)
                is AttachmentManifest.ParseResult.Valid -> parsed.items.forEach { item ->
                    if (item.localPath.isBlank()) return@forEach
                    // Canonical paths resolve links and ".." segments; a path that fails to
                    // resolve is simply left unprotected.
                    val child = runCatching { File(item.localPath).canonicalFile }.getOrNull()
                    // Only files directly inside the root can be protected by a manifest entry.
                    if (child != null && child.parentFile == canonicalRoot) protected.add(child.path)
                }
            }
        }
        // Only files modified more than a day before now can be deleted; e.g. with now = 100000000
        // the cutoff is 13600000.
        val cutoff = now - ONE_DAY_MS
        var deleted = 0
        // listFiles gives null when the root is missing or unreadable, which results in zero
        // deletions.
        canonicalRoot.listFiles().orEmpty().forEach { file ->
            if (!file.isFile || !uploadName.matches(file.name) || file.lastModified() >= cutoff) {
                return@forEach
            }
            val canonical = runCatching { file.canonicalFile }.getOrNull() ?: return@forEach
            // Rechecks the canonical parent so that a link resolving outside the root is never
            // deleted; failed deletions are not counted.
            if (canonical.parentFile == canonicalRoot &&
                canonical.path !in protected && canonical.delete()
            ) {
                deleted++
            }
        }
        return Result.Cleaned(deleted)
    }

    private const val ONE_DAY_MS = 24 * 60 * 60 * 1000L
    private val uploadName = Regex("^editor-upload-[A-Za-z0-9._-]+\\.tmp$")
}
